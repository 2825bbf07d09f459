/*
 * Runs the photo capture step: it reads from the launching intent which biometric steps are
 * needed, shows a take-photo fragment in one container, and serves as the PhotoInterface those
 * fragments call back into for screen size, orientation flags, the sensor manager and the captured
 * bitmap. A kept photo is stored as JPEG bytes through TransferData under "USER_PHOTO_VIDEO" and
 * shown in a validation dialog. On OK the photo goes to the next step chosen from the intent
 * flags, and on cancel the back-press logic runs. In videoconference mode the photo is returned to
 * the caller as a result instead.
 */
package pt.opensoft.biocid.collection.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.room.Room;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.OnboardingPreferences;
import pt.opensoft.biocid.enums.OnboardingType;
import pt.opensoft.biocid.interfaces.PhotoInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class PhotoActivity extends AppCompatActivity implements PhotoInterface, SignalingHandler.BiometricInterface {
  // Object to set database
  private BiometricDatabase database;
  // Aux variables to generate Intents
  private boolean needsPhoto;
  private boolean needsFinger;
  private boolean needsSignature;
  private boolean skippedFinger;
  private boolean skippedSignature;
  /**
   * Falls back to 0 when the launching intent has no "id" extra, and is passed on unchanged to the
   * next step.
   */
  private long databaseId;
  private byte[] leftFinger;
  private byte[] rightFinger;
  private byte[] signaturePhoto;
  private boolean confirmationActivity;

  // Aux variables to self-identify
  private boolean isBack;
  private boolean isHorizontal;
  private boolean isVideoconference;

  // Aux variables to adjust image
  private DisplayMetrics displayMetrics;

  // Aux variable to change the view appearance
  private FrameLayout overlay;

  /**
   * Counts validation dialogs opened during this activity's life and is sent to the dialog as
   * "attemptNumber".
   */
  private int attemptNumber = 0;

  // Photo
  private Bitmap imageBitmap;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo);

    // Convert size based on screen resolution
    displayMetrics = new DisplayMetrics();
    // Metrics are read once here, so getWidth and getHeight report the display size at creation
    // time.
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    FirebaseApp.initializeApp(this);

    isVideoconference = getIntent().getBooleanExtra("PHOTO_VIDEO", false);
    needsPhoto = getIntent().getBooleanExtra("NEEDS_PHOTO", false);
    needsFinger = getIntent().getBooleanExtra("NEEDS_FINGER", false);
    needsSignature = getIntent().getBooleanExtra("NEEDS_SIGNATURE", false);
    databaseId = getIntent().getLongExtra("id", 0);
    skippedFinger = getIntent().getBooleanExtra("SKIPPED_FINGER", false);
    skippedSignature = getIntent().getBooleanExtra("SKIPPED_SIGNATURE", false);
    confirmationActivity = getIntent().getBooleanExtra("confirmationActivity", false);
    leftFinger = getIntent().getByteArrayExtra("LEFT_FINGER");
    rightFinger = getIntent().getByteArrayExtra("RIGHT_FINGER");
    // If reading the signature fails, the error is only logged and signaturePhoto stays null, and
    // that value is what the confirmation branch later transfers.
    try {
      signaturePhoto = TransferData.get(this, "SIGNATURE_IMAGE");
    } catch (IOException e) {
      Log.e(PhotoActivity.class.getSimpleName(), "Error getting user signature", e);
    }
    overlay = findViewById(R.id.confirmation_overlay);
    database =
        Room.databaseBuilder(
                getApplicationContext(), BiometricDatabase.class, "biometric_database")
            .addMigrations(Utils.MIGRATION_1_2)
            .addMigrations(Utils.MIGRATION_1_2)
            .build();
    TakePhotoFragment photoFragment = new TakePhotoFragment();
    // Only the standalone flow marks the fragment as a first capture; in videoconference mode this
    // activity registers itself with SignalingHandler instead.
    if (!isVideoconference) {
      photoFragment.setFirstTime();
    } else {
      // Initializes interface between fragment and SignalingHandler
      SignalingHandler.getInstance().initializeBiometricHandler(this);
    }
    changeToFragment(photoFragment, "TAKE_PHOTO");
  }

  @Override
  public void onBackPressed() {
    // The choice rests on the tag of the first attached fragment: "SAVE_PHOTO" returns to capture,
    // while any other tag, or null, removes every fragment and closes the activity.
    String tag = getSupportFragmentManager().getFragments().get(0).getTag();
    if (tag != null && tag.equals("SAVE_PHOTO")) {
      // Returns TAKE_PHOTO fragment
      changeToFragment(new TakePhotoFragment(), "TAKE_PHOTO");
    } else {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        // Each fragment is removed with commitAllowingStateLoss, so this also works after the
        // state has been saved, as when it is reached from onActivityResult.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      }
      finish();
    }
  }

  @Override
  public void startOnboarding() {
    // The DAO work runs on a new thread because Room rejects queries on the main thread by
    // default. A PhotoOnboarding row is inserted only when none exists, so repeated calls leave a
    // single record.
    Thread dbThread =
        new Thread(
            () -> {
              OnboardingPreferences checkOnboarding =
                  database
                      .onboardingDao()
                      .findByType(OnboardingType.PhotoOnboarding.name());
              if (checkOnboarding == null) {
                OnboardingPreferences onboardingPreferences =
                    new OnboardingPreferences(OnboardingType.PhotoOnboarding);
                database.onboardingDao().insert(onboardingPreferences);
              }
            });
    dbThread.start();
  }

  @Override
  public void changeToFragment(Fragment fragment, String tag) {
    // replace drops whatever fragment is in photoContainer. Allowing state loss lets the swap
    // happen even after onSaveInstanceState.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.photoContainer, fragment, tag)
        .commitAllowingStateLoss();
  }

  @Override
  public void goToSignatureActivity() {
    // Convert to byte array and send it
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The bitmap is compressed afresh at full JPEG quality rather than reusing the bytes sent to
    // the validation dialog.
    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    byte[] imageBytes = stream.toByteArray();
    // Branch order decides the next screen: videoconference, then the confirmation flag, then
    // finger, then signature. For example, with both needsFinger and needsSignature true, the
    // fingerprint activity starts with FINGER_PROCESS set.
    if (isVideoconference) {
      // If calling from videoconference, send photo to it.
      Intent intent = new Intent();
      try {
        TransferData.transfer(this, "USER_PHOTO_VIDEO", imageBytes);
      } catch (IOException e) {
        Log.e(FingerprintActivity.class.getSimpleName(), "Error transfering user photo", e);
        // The caller reads the photo from TransferData, so one not stored ends as cancelled.
        endActivity();
        return;
      }
      // The result carries only the orientation flag; the caller reads the photo bytes from
      // TransferData.
      intent.putExtra("USER_PHOTO_HORIZONTAL", isHorizontal);
      setResult(RESULT_OK, intent);
      finish();
    } else if (confirmationActivity) {
      Intent intent = getIntent(ConfirmationActivity.class, imageBytes);
      intent.putExtra("SKIPPED_FINGER", skippedFinger);
      intent.putExtra("SKIPPED_SIGNATURE", skippedSignature);
      try {
        // The photo is stored here as well as inside getIntent, and the signature is stored again
        // for the confirmation screen. A failure is only logged and the activity still starts.
        TransferData.transfer(this, "USER_PHOTO_VIDEO", imageBytes);
        TransferData.transfer(this, "SIGNATURE_IMAGE", signaturePhoto);
      } catch (IOException e) {
        Log.e(FingerprintActivity.class.getSimpleName(), "Error transfering user photo", e);
      }
      intent.putExtra("LEFT_FINGER", leftFinger);
      intent.putExtra("RIGHT_FINGER", rightFinger);
      startActivity(intent);
    } else if (needsFinger) {
      // If needs finger, finger process occurs after photo
      Intent intent = getIntent(FingerprintActivity.class, imageBytes);
      intent.putExtra("FINGER_PROCESS", true);
      startActivity(intent);
    } else if (needsSignature) {
      // If needs signature, calls signature activity
      Intent intent = getIntent(SignatureActivity.class, imageBytes);
      startActivity(intent);
    } else {
      // If only requires photo, goes to Confirmation page
      Intent intent = getIntent(ConfirmationActivity.class, imageBytes);
      startActivity(intent);
    }
  }

  /**
   * Builds the intent for the next step with the three need flags and the database id. As a side
   * effect it stores the photo under "USER_PHOTO_VIDEO"; a storage failure is logged and the
   * intent is still returned.
   */
  private Intent getIntent(Class<?> cls, byte[] imageBytes) {
    Intent intent = new Intent(this, cls);
    intent.putExtra("NEEDS_PHOTO", needsPhoto);
    intent.putExtra("NEEDS_FINGER", needsFinger);
    intent.putExtra("NEEDS_SIGNATURE", needsSignature);
    try {
      TransferData.transfer(this, "USER_PHOTO_VIDEO", imageBytes);
    } catch (IOException e) {
      Log.e(FingerprintActivity.class.getSimpleName(), "Error transfering user photo", e);
    }
    intent.putExtra("id", databaseId);
    return intent;
  }

  @Override
  public void goToValidationActivity(byte[] imageBytes) {
    // The dimmed overlay stays visible while the dialog is open and is hidden again in
    // onActivityResult.
    overlay.setVisibility(View.VISIBLE);
    // Sets background to be less transparent
    overlay.getBackground().setAlpha(Constants.LAYOUT_ALPHA);
    // Start Activity to get user approval to photo
    Intent showDialog = new Intent(this, ValidatePhotoDialog.class);
    // Pre-increment, so the first dialog receives 1, the second 2, and so on.
    showDialog.putExtra("attemptNumber", ++attemptNumber);
    try {
      TransferData.transfer(this, "USER_PHOTO_VIDEO", imageBytes);
    } catch (IOException e) {
      Log.e(
          PhotoActivity.class.getSimpleName(), "Error transfering file to activity", e);
    }
    // Start dialog activity to get result
    startActivityForResult(showDialog, Constants.VALIDATE_PHOTO_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any other request code, or any other result code, is ignored here, and the overlay is left
    // visible.
    if (requestCode == Constants.VALIDATE_PHOTO_CODE && resultCode == RESULT_OK) {
      // If OK pressed goes to signature activity
      overlay.setVisibility(View.INVISIBLE);
      goToSignatureActivity();
    } else if (requestCode == Constants.VALIDATE_PHOTO_CODE && resultCode == RESULT_CANCELED) {
      // If Cancel pressed retakes photo
      overlay.setVisibility(View.INVISIBLE);
      // Come back to take photo fragment
      onBackPressed();
    }
  }

  @Override
  public void setIsBack(boolean isBack) {
    this.isBack = isBack;
  }

  @Override
  public boolean getIsBack() {
    return isBack;
  }

  @Override
  public void setIsHorizontal(boolean isHorizontal) {
    this.isHorizontal = isHorizontal;
  }

  @Override
  public boolean getIsHorizontal() {
    return isHorizontal;
  }

  @Override
  public int getWidth() {
    return this.displayMetrics.widthPixels;
  }

  @Override
  public int getHeight() {
    return this.displayMetrics.heightPixels;
  }

  @Override
  public void setImageBitmap(Bitmap imageBitmap) {
    this.imageBitmap = imageBitmap;
  }

  @Override
  public Bitmap getImageBitmap() {
    return imageBitmap;
  }

  @Override
  public SensorManager getManager() {
    // The sensor service is looked up anew on every call rather than cached.
    return (SensorManager) getSystemService(SENSOR_SERVICE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    database.close();
  }

  @Override
  public void endActivity() {
    // Ends the step as cancelled; the videoconference branch uses it when the photo could not be
    // stored.
    setResult(RESULT_CANCELED);
    finish();
  }
}
