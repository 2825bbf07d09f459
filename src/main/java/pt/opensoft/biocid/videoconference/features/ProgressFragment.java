/*
 * Shows a horizontal progress bar with a custom drawable and a status line for a multi-step
 * capture process. newInstance stores the process type in the fragment arguments, and onCreateView
 * reads it and binds both views. addProgress and setStatus then update those views, so they can
 * only be called after the view has been created.
 */
package pt.opensoft.biocid.videoconference.features;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;

/**
* The type Progress fragment.
*/
public class ProgressFragment extends Fragment {
    /**
     * Cumulative progress. It lives on the fragment instance, so it is kept when only the view is
     * recreated.
     */
    private int progressStatus = 0;
    private ProgressBar progressBar;
    private TextView textViewProgressVerbose;

    private String processType;

    /**
     * Constructor
     */
    public ProgressFragment() {}

    /**
     * New instance of processType
     *
     * @param processType processType
     * @return Fragment progress fragment
     */
    public static ProgressFragment newInstance(String processType) {
        // The process type goes into the arguments because they survive fragment recreation, which
        // constructor parameters would not.
        Bundle args = new Bundle();
        args.putString("processType", processType);
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            processType = args.getString("processType");
        }

        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        progressBar = view.findViewById(R.id.progress_horizontal);

        // Replaces the layout's progress drawable with custom_progressbar. A null theme resolves
        // it with resource defaults.
        Drawable customProgress = ResourcesCompat.getDrawable(getResources(), R.drawable.custom_progressbar, null);
        progressBar.setProgressDrawable(customProgress);
        textViewProgressVerbose = view.findViewById(R.id.doc_progress_verbose);

        return view;
    }

    /**
     * Add progress to progress bar
     */
    public void addProgress() {
        // FaceAuth moves in steps of 33 and other types in steps of 50, but only while below 100.
        // FaceAuth goes 0, 33, 66, 99 and then 132, which ProgressBar clamps to its maximum. Other
        // types reach 100 in two calls, and later calls do nothing.
        if (progressStatus < 100) {
            // processType must have been set through newInstance, because equals is called on it.
            if (processType.equals("FaceAuth")) {
                progressStatus += 33; // Increase progress by 33%
            } else {
                progressStatus += 50; // Increase progress by 50%
            }

            progressBar.setProgress(progressStatus);
        }
    }

    /**
     * Set status text
     *
     * @param stringID String id
     */
    public void setStatus(int stringID) {
        // stringID must be a string resource id, and getResources needs the fragment to be
        // attached.
        textViewProgressVerbose.setText(getResources().getString(stringID));
    }
}
