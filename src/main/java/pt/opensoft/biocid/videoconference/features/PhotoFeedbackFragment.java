/*
 * Inflates the fragment_photo_feedback layout and adds no behavior of its own.
 */
package pt.opensoft.biocid.videoconference.features;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;

/**
 * The type Photo feedback fragment.
 */
public class PhotoFeedbackFragment extends Fragment{
    /**
     * The public no-argument constructor lets the fragment manager recreate the fragment.
     */
    public PhotoFeedbackFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_photo_feedback, container, false);

        return view;
    }
}
