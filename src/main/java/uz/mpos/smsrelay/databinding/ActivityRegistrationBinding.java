/*
 * Binds the activity_registration layout to typed fields for the phone-number registration screen:
 * a SIM number picker, three card groups, a code input and its buttons. inflate builds the tree
 * from the layout and passes it to bind, and bind looks up eleven child views by id before calling
 * the private constructor. An instance exists only when every one of those views was found, so its
 * final fields never hold null. getRoot hands back the outer ScrollView.
 */
package uz.mpos.smsrelay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import uz.mpos.smsrelay.R;

public final class ActivityRegistrationBinding implements ViewBinding {

  /**
   * Set only when the root of the tree passed to bind is a ScrollView, because bind casts it to
   * that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView detectingText;

  /**
   * This group and readyGroup and verifyGroup are all MaterialCardView, so callers can treat them
   * alike, for example by changing their visibility.
   */
  @NonNull
  public final MaterialCardView noNumberGroup;

  @NonNull
  public final TextInputEditText otpInput;

  @NonNull
  public final MaterialCardView readyGroup;

  @NonNull
  public final MaterialButton registerButton;

  @NonNull
  public final TextView registrationStatusText;

  @NonNull
  public final MaterialButton resendButton;

  @NonNull
  public final TextView sentToText;

  @NonNull
  public final MaterialAutoCompleteTextView simNumberSpinner;

  @NonNull
  public final MaterialButton verifyButton;

  @NonNull
  public final MaterialCardView verifyGroup;

  /**
   * Reachable only through bind, which has already checked every reference for null.
   */
  private ActivityRegistrationBinding(@NonNull ScrollView rootView,
      @NonNull TextView detectingText, @NonNull MaterialCardView noNumberGroup,
      @NonNull TextInputEditText otpInput, @NonNull MaterialCardView readyGroup,
      @NonNull MaterialButton registerButton, @NonNull TextView registrationStatusText,
      @NonNull MaterialButton resendButton, @NonNull TextView sentToText,
      @NonNull MaterialAutoCompleteTextView simNumberSpinner, @NonNull MaterialButton verifyButton,
      @NonNull MaterialCardView verifyGroup) {
    this.rootView = rootView;
    this.detectingText = detectingText;
    this.noNumberGroup = noNumberGroup;
    this.otpInput = otpInput;
    this.readyGroup = readyGroup;
    this.registerButton = registerButton;
    this.registrationStatusText = registrationStatusText;
    this.resendButton = resendButton;
    this.sentToText = sentToText;
    this.simNumberSpinner = simNumberSpinner;
    this.verifyButton = verifyButton;
    this.verifyGroup = verifyGroup;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only supplies layout params; attachment happens
    // next, and only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistrationBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up, so the exception below names the first view that
    // was missing.
    int id;
    // The eleven lookups run in a fixed order and stop at the first null; any views missing later
    // in the order go unreported.
    missingId: {
      id = R.id.detectingText;
      TextView detectingText = ViewBindings.findChildViewById(rootView, id);
      if (detectingText == null) {
        break missingId;
      }

      id = R.id.noNumberGroup;
      MaterialCardView noNumberGroup = ViewBindings.findChildViewById(rootView, id);
      if (noNumberGroup == null) {
        break missingId;
      }

      id = R.id.otpInput;
      TextInputEditText otpInput = ViewBindings.findChildViewById(rootView, id);
      if (otpInput == null) {
        break missingId;
      }

      id = R.id.readyGroup;
      MaterialCardView readyGroup = ViewBindings.findChildViewById(rootView, id);
      if (readyGroup == null) {
        break missingId;
      }

      id = R.id.registerButton;
      MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.registrationStatusText;
      TextView registrationStatusText = ViewBindings.findChildViewById(rootView, id);
      if (registrationStatusText == null) {
        break missingId;
      }

      id = R.id.resendButton;
      MaterialButton resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.sentToText;
      TextView sentToText = ViewBindings.findChildViewById(rootView, id);
      if (sentToText == null) {
        break missingId;
      }

      id = R.id.simNumberSpinner;
      MaterialAutoCompleteTextView simNumberSpinner = ViewBindings.findChildViewById(rootView, id);
      if (simNumberSpinner == null) {
        break missingId;
      }

      id = R.id.verifyButton;
      MaterialButton verifyButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      id = R.id.verifyGroup;
      MaterialCardView verifyGroup = ViewBindings.findChildViewById(rootView, id);
      if (verifyGroup == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException if bind was given a tree whose root is of
      // another type, even when every child was found.
      return new ActivityRegistrationBinding((ScrollView) rootView, detectingText, noNumberGroup,
          otpInput, readyGroup, registerButton, registrationStatusText, resendButton, sentToText,
          simNumberSpinner, verifyButton, verifyGroup);
    }
    // Turns the failing id into its resource name so the error names the view instead of a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
