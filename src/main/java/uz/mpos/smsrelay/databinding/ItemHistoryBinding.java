/*
 * Binds the item_history layout, a single card holding four text views, so each history row can be
 * filled through typed fields. inflate builds one card and passes it to bind; bind finds the body,
 * date, status and recipient text views by id and builds the object only when all four exist.
 */
package uz.mpos.smsrelay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import uz.mpos.smsrelay.R;

public final class ItemHistoryBinding implements ViewBinding {

  /**
   * Set only when the root of the tree passed to bind is a MaterialCardView, because bind casts it
   * to that type.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView itemBody;

  @NonNull
  public final TextView itemDate;

  @NonNull
  public final TextView itemStatus;

  @NonNull
  public final TextView itemToNumber;

  private ItemHistoryBinding(@NonNull MaterialCardView rootView, @NonNull TextView itemBody,
      @NonNull TextView itemDate, @NonNull TextView itemStatus, @NonNull TextView itemToNumber) {
    this.rootView = rootView;
    this.itemBody = itemBody;
    this.itemDate = itemDate;
    this.itemStatus = itemStatus;
    this.itemToNumber = itemToNumber;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachment off gives the card the parent's layout params; addView below
    // attaches it only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Stops at the first of the four lookups that returns null, leaving id set to that view for
    // the message below.
    missingId: {
      id = R.id.itemBody;
      TextView itemBody = ViewBindings.findChildViewById(rootView, id);
      if (itemBody == null) {
        break missingId;
      }

      id = R.id.itemDate;
      TextView itemDate = ViewBindings.findChildViewById(rootView, id);
      if (itemDate == null) {
        break missingId;
      }

      id = R.id.itemStatus;
      TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
      if (itemStatus == null) {
        break missingId;
      }

      id = R.id.itemToNumber;
      TextView itemToNumber = ViewBindings.findChildViewById(rootView, id);
      if (itemToNumber == null) {
        break missingId;
      }

      // The MaterialCardView cast throws ClassCastException if the root is of another type, even
      // when all four children were found.
      return new ItemHistoryBinding((MaterialCardView) rootView, itemBody, itemDate, itemStatus,
          itemToNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
