/*
 * Shows the cached chat attachments in a full-screen, swipeable image dialog with navigation,
 * download, close and zoom-reset controls. The constructor fixes the attachment list and a
 * parallel list of per-page margins of the same size, and onCreateView builds the pager and
 * buttons before setupListeners wires them. As each page's image is fitted it reports its bottom
 * edge through onImageFitted, which is stored and used as the top margin of the controls for the
 * current page. Page swipes update the current index, margin and arrows and hide the controls
 * while moving, and a zoom gesture disables paging until the zoom button resets it.
 */
package im.crisp.client.internal.attachment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.ImagePreview;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.ZoomViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gallery dialog for displaying image attachments.
 */
public class ImageGalleryDialog extends DialogFragment implements ImagePreview.AttachmentListener {

  /**
   * Creates the dialog with the given attachment selected.
   *
   * @param selected Attachment to display first.
   */
  public static ImageGalleryDialog newInstance(@NonNull FilePayload selected) {
    return new ImageGalleryDialog(selected);
  }

  /**
   * Snapshot of the cached attachments; every index used by the pager, margins and download refers
   * into this list.
   */
  private final List<FilePayload> items;
  /**
   * Top margin for the controls per page, indexed like items and 0 until that page reports its
   * fitted image.
   */
  private final List<Integer> pageMargins;
  /**
   * Index of the page shown; kept in step with the pager by onPageSelected.
   */
  private int currentIndex;

  private ZoomViewPager pager;
  private ViewGroup controls;
  private Button previousButton;
  private Button downloadButton;
  private Button closeButton;
  private Button nextButton;
  private Button zoomButton;

  /**
   * Non-null only while a preview is zoomed; drives updateZoomState.
   */
  private ImagePreview zoomedPreview;

  /**
   * Used when the framework recreates the fragment; with no selection it opens at the first
   * attachment.
   */
  public ImageGalleryDialog() {
    this(null);
  }

  private ImageGalleryDialog(@Nullable FilePayload selected) {
    items = CacheStore.getInstance().getAttachments();
    pageMargins = new ArrayList<>(Collections.nCopies(items.size(), 0));

    // A selection missing from the cache gives -1 and falls back to page 0, as does null.
    int selectedIndex = selected != null ? items.indexOf(selected) : -1;
    currentIndex = selectedIndex == -1 ? 0 : selectedIndex;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style has to be set here, before onCreateDialog builds the dialog, for the theme to
    // apply.
    setStyle(STYLE_NORMAL, ChatTheme.getDialogStyle(requireContext()));
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Remove the title bar
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);

    pager = new ZoomViewPager(inflater.getContext());
    pager.setAdapter(new GalleryAdapter(getContext(), items, this));
    // Set before any page listener is added, so this first selection does not reach
    // onPageSelected.
    pager.setCurrentItem(currentIndex);

    final FrameLayout placeholder = root.findViewById(R.id.crisp_sdk_gallery_pager_placeholder);
    placeholder.addView(
        pager,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    controls = root.findViewById(R.id.crisp_sdk_gallery_controls);
    previousButton = root.findViewById(R.id.crisp_sdk_gallery_previous);
    downloadButton = root.findViewById(R.id.crisp_sdk_gallery_download);
    closeButton = root.findViewById(R.id.crisp_sdk_gallery_close);
    nextButton = root.findViewById(R.id.crisp_sdk_gallery_next);
    zoomButton = root.findViewById(R.id.crisp_sdk_gallery_zoom);

    // The buttons must be found before this runs, since it reads and changes their visibility.
    updateNavButtons();
    setupListeners();

    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Make it fullscreen
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
    }
  }

  @Override
  public void onImageFitted(int position, int imageBottom) {
    // The adapter may fit neighbouring pages too; their margins are stored now and applied when
    // the page becomes current.
    pageMargins.set(position, imageBottom);
    if (position == currentIndex) {
      updatePageMargin();
      showControls();
    }
  }

  @Override
  public void onZoomStarted(@NonNull ImagePreview preview) {
    zoomedPreview = preview;
    updateZoomState();
  }

  private void setupListeners() {
    // A single image can never scroll, so no page listener is needed and only the fit callback
    // shows the controls.
    if (items.size() > 1) {
      pager.addOnPageChangeListener(
          new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
              // no-op
            }

            @Override
            public void onPageSelected(int position) {
              currentIndex = position;
              updatePageMargin();
              updateNavButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
              switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                  {
                    showControls();
                    break;
                  }
                case ViewPager.SCROLL_STATE_DRAGGING:
                // Controls stay hidden while the page moves and reappear once the scroll comes to
                // rest.
                case ViewPager.SCROLL_STATE_SETTLING:
                  {
                    hideControls();
                    break;
                  }
              }
            }
          });
    }
    // The arrows are hidden at the ends of the list, so these clicks move only to an existing
    // neighbour.
    previousButton.setOnClickListener(v -> pager.setCurrentItem(currentIndex - 1, true));
    nextButton.setOnClickListener(v -> pager.setCurrentItem(currentIndex + 1, true));
    closeButton.setOnClickListener(v -> CrispBus.getInstance().notifyCloseGallery());
    downloadButton.setOnClickListener(v -> downloadCurrentItem());
    zoomButton.setOnClickListener(
        v -> {
          // This assumes a preview is zoomed. The zoom button is visible only when zoomedPreview
          // is non-null, as set by updateZoomState.
          zoomedPreview.resetToFit();
          zoomedPreview = null;
          updateZoomState();
        });
  }

  private void downloadCurrentItem() {
    FilePayload item = items.get(currentIndex);
    Uri fileUri = Uri.parse(item.getUrl().toString());
    String fileName = item.getName();

    DownloadManager downloadManager =
        (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request =
        new DownloadManager.Request(fileUri)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, toDownloadFileName(fileName));
    request.allowScanningByMediaScanner();
    downloadManager.enqueue(request);
  }

  @Nullable
  private static String toDownloadFileName(@Nullable String name) {
    if (name == null) {
      return null;
    }
    // Slashes and backslashes become underscores so the name stays one file inside the Downloads
    // folder, e.g. "a/b.png" becomes "a_b.png"; "." and ".." become "_" and "__".
    String fileName = name.replace('/', '_').replace('\\', '_');
    if (fileName.equals(".") || fileName.equals("..")) {
      fileName = fileName.replace('.', '_');
    }
    return fileName;
  }

  private void showControls() {
    // Visibility is changed only when it differs, avoiding needless relayouts during scroll
    // events.
    if (controls.getVisibility() != View.VISIBLE) {
      controls.setVisibility(View.VISIBLE);
    }
  }

  private void hideControls() {
    if (controls.getVisibility() != View.GONE) {
      controls.setVisibility(View.GONE);
    }
  }

  /**
   * Uses the current page's stored image bottom, so controls sit just below the image, or at the
   * top until it fits.
   */
  private void updatePageMargin() {
    ((FrameLayout.LayoutParams) controls.getLayoutParams()).topMargin =
        pageMargins.get(currentIndex);
  }

  private void updateNavButtons() {
    // Index 0 is tested first, so a one-item list hides both arrows here; with three items, index
    // 2 shows only previous and index 1 shows both.
    if (currentIndex == 0) {
      previousButton.setVisibility(View.GONE);
      nextButton.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
    } else if (currentIndex == items.size() - 1) {
      nextButton.setVisibility(View.GONE);
      previousButton.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
    } else {
      previousButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }
  }

  private void updateZoomState() {
    // While zoomed, paging is turned off and the nav controls are hidden so only the reset button
    // remains.
    if (zoomedPreview != null) {
      pager.setEnabled(false);
      hideControls();
      zoomButton.setVisibility(View.VISIBLE);
    } else {
      pager.setEnabled(true);
      showControls();
      zoomButton.setVisibility(View.GONE);
    }
  }
}
