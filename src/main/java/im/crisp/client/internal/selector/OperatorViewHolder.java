/*
 * Binds one avatar slot of the operator row, either an operator avatar named by first name or a
 * default, or the website avatar with a tooltip counting hidden operators. Both paths build an
 * image URL at a shared pixel size, clear any Glide request still tied to the AvatarTarget, mark
 * it loading, and then load a circle-cropped image into it. The item view itself is a
 * ShapeableImageView whose stroke takes the theme's regular color.
 */
package im.crisp.client.internal.selector;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.exception.SdkException;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.ImageUrls;
import im.crisp.client.internal.util.ResourceUtils;

final class OperatorViewHolder extends RecyclerView.ViewHolder {
    /**
     * Shared by every holder and computed once from 44dp on first construction; zero means it has
     * not been computed yet.
     */
    private static int avatarSize;
    private final AvatarTarget avatar;

    OperatorViewHolder(@NonNull View itemView) {
        super(itemView);
        @NonNull Context context = itemView.getContext();
        if (avatarSize == 0) {
            avatarSize = ResourceUtils.dpToPx(context, 44);
        }
        // The row layout's root view is the image itself.
        ShapeableImageView avatarImage = (ShapeableImageView) itemView;
        avatarImage.setStrokeColor(
                ColorUtils.singleColorStateList(ChatTheme.ThemeColor.getThemeColor().getRegular(context)));
        avatar = new AvatarTarget(avatarImage);
    }

    void bind(@NonNull Operator operator) {
        String operatorAvatarUrl = ImageUrls.getAvatarUrl(
                ImageUrls.AvatarType.OPERATOR,
                operator.getUserId(),
                null,
                avatarSize);
        @NonNull RequestManager requestManager = Glide.with(super.itemView);
        // Clearing before loading stops an earlier request for this recycled slot from finishing
        // over the new avatar.
        requestManager.clear(avatar);
        avatar.startLoading();
        requestManager.load(operatorAvatarUrl).circleCrop().into(avatar);
        String operatorName = StringUtils.getFirstNameOrDefault(
                super.itemView.getContext(),
                operator.getNickname());
        super.itemView.setContentDescription(operatorName);
        TooltipCompat.setTooltipText(super.itemView, operatorName);
    }

    void showWebsiteIcon(int operatorsToHide) {
        // This stays null when the website id throws, and the avatar is then left in its loading
        // state with no request.
        String websiteAvatarUrl = null;
        try {
            websiteAvatarUrl = ImageUrls.getAvatarUrl(
                    ImageUrls.AvatarType.WEBSITE,
                    CacheStore.requireWebsite(),
                    null,
                    avatarSize);
        } catch (SdkException ex) {
            // Website Id could not be loaded
        }
        @NonNull RequestManager requestManager = Glide.with(super.itemView);
        requestManager.clear(avatar);
        avatar.startLoading();
        if (websiteAvatarUrl != null) {
            requestManager.load(websiteAvatarUrl).circleCrop().into(avatar);
        }
        @NonNull Context context = super.itemView.getContext();
        // With three or fewer operators in total nothing is hidden, so the tooltip and content
        // description are not set here.
        if (operatorsToHide > 0) {
            String tooltip = ChatTheme.ThemeStrings.getInitialAvatarTooltip(context, operatorsToHide);
            super.itemView.setContentDescription(tooltip);
            TooltipCompat.setTooltipText(super.itemView, tooltip);
        }
    }
}
