/*
 * Binds the activity_main layout to typed fields, so callers can reach its settings controls,
 * history list and bottom navigation without repeated lookups. A caller gets an instance from
 * inflate, which builds the view tree and passes it to bind, or calls bind directly on a tree that
 * is already inflated. bind finds fourteen child views by id and hands them, with the root, to the
 * private constructor. Every field is final and non-null once an instance exists, because bind
 * throws instead of building one when any id is not found.
 */
package uz.mpos.smsrelay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import uz.mpos.smsrelay.R;

public final class ActivityMainBinding implements ViewBinding {

  /**
   * Top of the inflated tree; bind casts the view it receives to LinearLayout, so this is set only
   * when the layout's root is that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchMaterial autoStartSwitch;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final TextInputEditText deviceTokenInput;

  @NonNull
  public final TextInputLayout deviceTokenInputLayout;

  @NonNull
  public final TextView historyEmptyText;

  /**
   * A plain LinearLayout rather than an adapter-backed list, so any rows shown here have to be
   * added as child views.
   */
  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final ScrollView historyScreen;

  @NonNull
  public final MaterialAutoCompleteTextView serverUrlDropdown;

  @NonNull
  public final ScrollView settingsScreen;

  @NonNull
  public final MaterialAutoCompleteTextView simDropdown;

  @NonNull
  public final MaterialButton startStopButton;

  /**
   * Typed as a plain View, so without a cast callers can change only general properties such as
   * background or visibility.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final MaterialButton testConnectionButton;

  @NonNull
  public final MaterialButton testSmsButton;

  /**
   * Private so that instances come only from bind, which has already checked every argument; the
   * constructor only stores references and checks nothing itself.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial autoStartSwitch, @NonNull BottomNavigationView bottomNav,
      @NonNull TextInputEditText deviceTokenInput,
      @NonNull TextInputLayout deviceTokenInputLayout, @NonNull TextView historyEmptyText,
      @NonNull LinearLayout historyList, @NonNull ScrollView historyScreen,
      @NonNull MaterialAutoCompleteTextView serverUrlDropdown, @NonNull ScrollView settingsScreen,
      @NonNull MaterialAutoCompleteTextView simDropdown, @NonNull MaterialButton startStopButton,
      @NonNull View statusDot, @NonNull MaterialButton testConnectionButton,
      @NonNull MaterialButton testSmsButton) {
    this.rootView = rootView;
    this.autoStartSwitch = autoStartSwitch;
    this.bottomNav = bottomNav;
    this.deviceTokenInput = deviceTokenInput;
    this.deviceTokenInputLayout = deviceTokenInputLayout;
    this.historyEmptyText = historyEmptyText;
    this.historyList = historyList;
    this.historyScreen = historyScreen;
    this.serverUrlDropdown = serverUrlDropdown;
    this.settingsScreen = settingsScreen;
    this.simDropdown = simDropdown;
    this.startStopButton = startStopButton;
    this.statusDot = statusDot;
    this.testConnectionButton = testConnectionButton;
    this.testSmsButton = testSmsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root gets no layout params from a container and is not attached to
   * anything.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the lines below, so it happens only when the caller asks for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id being looked up at each step, so after a break it names exactly the first view
    // that was not found.
    int id;
    // Lookups run in a fixed order, and the first null result leaves the labelled block and skips
    // the rest. For example, if both historyList and testSmsButton were missing, only
    // historyList's id would appear in the exception.
    missingId: {
      id = R.id.autoStartSwitch;
      SwitchMaterial autoStartSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoStartSwitch == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.deviceTokenInput;
      TextInputEditText deviceTokenInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceTokenInput == null) {
        break missingId;
      }

      id = R.id.deviceTokenInputLayout;
      TextInputLayout deviceTokenInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceTokenInputLayout == null) {
        break missingId;
      }

      id = R.id.historyEmptyText;
      TextView historyEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (historyEmptyText == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.historyScreen;
      ScrollView historyScreen = ViewBindings.findChildViewById(rootView, id);
      if (historyScreen == null) {
        break missingId;
      }

      id = R.id.serverUrlDropdown;
      MaterialAutoCompleteTextView serverUrlDropdown = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlDropdown == null) {
        break missingId;
      }

      id = R.id.settingsScreen;
      ScrollView settingsScreen = ViewBindings.findChildViewById(rootView, id);
      if (settingsScreen == null) {
        break missingId;
      }

      id = R.id.simDropdown;
      MaterialAutoCompleteTextView simDropdown = ViewBindings.findChildViewById(rootView, id);
      if (simDropdown == null) {
        break missingId;
      }

      id = R.id.startStopButton;
      MaterialButton startStopButton = ViewBindings.findChildViewById(rootView, id);
      if (startStopButton == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.testConnectionButton;
      MaterialButton testConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (testConnectionButton == null) {
        break missingId;
      }

      id = R.id.testSmsButton;
      MaterialButton testSmsButton = ViewBindings.findChildViewById(rootView, id);
      if (testSmsButton == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; the cast still throws ClassCastException
      // if the root given to bind is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, autoStartSwitch, bottomNav,
          deviceTokenInput, deviceTokenInputLayout, historyEmptyText, historyList, historyScreen,
          serverUrlDropdown, settingsScreen, simDropdown, startStopButton, statusDot,
          testConnectionButton, testSmsButton);
    }
    // getResourceName turns the numeric id into its readable package:type/name form, so the
    // message names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
