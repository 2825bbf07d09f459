/*
 * Shows the captured photo so the user can keep or discard it, reading the bitmap and orientation
 * flags from the host activity through PhotoInterface. The bitmap is rotated 90 degrees when
 * horizontal, or 180 degrees when the back flag is set and it is not horizontal. It is then
 * written back to the host so that later steps use the rotated image. Discard shows a new
 * TakePhotoFragment; save compresses the stored bitmap to JPEG and passes the bytes to
 * goToValidationActivity.
 */
package pt.opensoft.biocid.collection.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.PhotoInterface;

public class SavePhotoFragment extends Fragment {
  private PhotoInterface callback;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate layout
    View view = inflater.inflate(R.layout.save_photo_fragment, container, false);

    // Get image from callback
    Bitmap bitmap = callback.getImageBitmap();

    // The horizontal case takes precedence: the image is turned 90 degrees and the back flag is
    // ignored. The scaled copy keeps the same width and height.
    if (callback.getIsHorizontal()) {
      Matrix matrix = new Matrix();
      matrix.postRotate(90);
      bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
      bitmap = Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          matrix,
          true);
    }

    // Only a non-horizontal photo with the back flag set is turned 180 degrees, so each photo gets
    // at most one rotation.
    if (callback.getIsBack() && !callback.getIsHorizontal()) {
      Matrix matrix = new Matrix();
      matrix.postRotate(180);
      bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
      bitmap = Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          matrix,
          true);
    }

    ((ImageView) view.findViewById(R.id.captured_photo)).setImageBitmap(bitmap);
    // Writing the rotated bitmap back means the host's later compression in goToSignatureActivity
    // uses the displayed orientation.
    callback.setImageBitmap(bitmap);
    // If discard pressed
    view
        .findViewById(R.id.discardPhotoButton)
        .setOnClickListener(v -> callback.changeToFragment(new TakePhotoFragment(), "TAKE_PHOTO"));

    // If save pressed
    view
        .findViewById(R.id.savePhotoButton)
        .setOnClickListener(
            v -> {
              Bitmap bt = callback.getImageBitmap();
              // Convert to byte array and send it
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              bt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
              byte[] imageBytes = stream.toByteArray();
              callback.goToValidationActivity(imageBytes);
            });
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement PhotoInterface; otherwise attaching fails at once with a message
      // naming the context.
      callback = (PhotoInterface) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement PhotoInterface");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.callback = null;
  }
}
