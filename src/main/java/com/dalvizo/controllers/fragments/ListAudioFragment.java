/*
 * Lists audio files from the device's external media store by file name. A tap returns the chosen
 * file's path as a URI to the target fragment. getAudioList fills two lists in the same order,
 * with names for display and full paths in audioPath, so one list position indexes both. The
 * result goes in an Intent passed straight to the target's onActivityResult, after the activity's
 * back handling leaves this screen.
 */
package com.dalvizo.controllers.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;

import java.util.ArrayList;

public class ListAudioFragment extends CCFragment implements BaseFragment {

    /**
     * Holds full file paths in cursor order, in step with the names shown. The click handler looks
     * them up by list position.
     */
    ArrayList<String> audioPath = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_list, container, false);

        ListView lvAudio = (ListView) view.findViewById(R.id.lvAudio);
        TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);

        ArrayList<String> list = getAudioList();

        // When there is no audio, the list is hidden and the empty message is shown instead.
        if (list.size() == 0) {
            lvAudio.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            lvAudio.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);

            lvAudio.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list));
            lvAudio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The Intent only carries the chosen path as its data for the target fragment.
                    // It is never started.
                    Intent intent = new Intent(getContext(), QualityLineFragment.class);
                    intent.setData(Uri.parse(audioPath.get(position)));
                    // The target fragment is read before onBackPressed runs. It then receives
                    // RESULT_OK together with the request code it was registered with.
                    Fragment fragment = getTargetFragment();
                    ((MenuActivity) getActivity()).onBackPressed();
                    fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
        }


        return view;
    }

    private ArrayList<String> getAudioList() {
        Uri uri;
        Cursor cursor;
        int columnIndex;
        ArrayList<String> list = new ArrayList<String>();

        String data;
        uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
        // Only the ID and file path columns are queried, with no filter or sort order. A null
        // cursor gives an empty list.
        cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    data = cursor.getString(columnIndex);
                    audioPath.add(data);
                    // The display name is the text after the last slash, so /music/a.mp3 shows as
                    // a.mp3. A path without a slash shows in full, because lastIndexOf returns -1
                    // and the substring starts at 0.
                    data = data.substring(data.lastIndexOf('/') + 1);
                    list.add(data);
                } while (cursor.moveToNext());
            }
            // The cursor is closed once every row has been read.
            cursor.close();
        }
        return list;
    }

    @Override
    public String getLabel() {
        return getString(R.string.line_quality_list_audio_title);
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }
}
