/*
 * Shows the smiley picker. onAttach builds a SmileyAdapter over ChatEvent.getList(), and
 * onCreateView inflates the layout and attaches that adapter to its list, with items centred on
 * each line. The layout manager is read from the inflated list and cast, so the layout must
 * declare a FlexboxLayoutManager for the cast to succeed.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.smiley.SmileyAdapter;

public final class SmileysFragment extends Fragment {

    private SmileyAdapter smileysAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter is created on each attach, before onCreateView uses it.
        smileysAdapter = new SmileyAdapter(ChatEvent.getList());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @NonNull View view = inflater.inflate(R.layout.crisp_sdk_fragment_smileys, container, false);
        @NonNull RecyclerView smileysList = view.findViewById(R.id.crisp_sdk_smileys_recycler);
        @NonNull FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) smileysList.getLayoutManager();
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        smileysList.setAdapter(smileysAdapter);
        return view;
    }
}
