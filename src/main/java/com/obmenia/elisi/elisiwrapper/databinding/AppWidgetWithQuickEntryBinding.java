/*
 * Holds typed references to every view of the app_widget_with_quick_entry layout, whose root must
 * be a LinearLayout. Callers either inflate the layout through one of the two inflate overloads,
 * which both finish in bind, or pass an already inflated root straight to bind. bind looks up each
 * required child by id in a fixed order and builds an instance only when all are found; otherwise
 * it throws, naming the first missing id. All fields are final, so an instance keeps the same view
 * objects for its whole life.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;

public final class AppWidgetWithQuickEntryBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind stores this same object in llWidget as well, so getRoot()
   * and llWidget always return one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMoreToday;

  /**
   * The four numbered row groups are parallel: row N has llRowNToday, ivRowNToday, tvRowNToday and
   * tvRowNCountToday, each found by its own id. Adding a row therefore means adding four fields,
   * four constructor parameters and four lookups in bind.
   */
  @NonNull
  public final ImageView ivRow0Today;

  @NonNull
  public final ImageView ivRow1Today;

  @NonNull
  public final ImageView ivRow2Today;

  @NonNull
  public final ImageView ivRow3Today;

  @NonNull
  public final LinearLayout llEmptyToday;

  @NonNull
  public final LinearLayout llRow0Today;

  @NonNull
  public final LinearLayout llRow1Today;

  @NonNull
  public final LinearLayout llRow2Today;

  @NonNull
  public final LinearLayout llRow3Today;

  @NonNull
  public final LinearLayout llTasksToday;

  /**
   * Not looked up by id: bind casts the root itself into this field, so it is the same object as
   * rootView.
   */
  @NonNull
  public final LinearLayout llWidget;

  @NonNull
  public final TextView tvDateToday;

  @NonNull
  public final TextView tvEntryHabit;

  @NonNull
  public final TextView tvEntryMood;

  @NonNull
  public final TextView tvEntryNote;

  @NonNull
  public final TextView tvEntryTodo;

  @NonNull
  public final TextView tvRow0CountToday;

  @NonNull
  public final TextView tvRow0Today;

  @NonNull
  public final TextView tvRow1CountToday;

  @NonNull
  public final TextView tvRow1Today;

  @NonNull
  public final TextView tvRow2CountToday;

  @NonNull
  public final TextView tvRow2Today;

  @NonNull
  public final TextView tvRow3CountToday;

  @NonNull
  public final TextView tvRow3Today;

  /**
   * Private, so bind is the only way to get an instance; the argument order must match the call in
   * bind, because many parameters share a type and a swap would still compile.
   */
  private AppWidgetWithQuickEntryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMoreToday, @NonNull ImageView ivRow0Today,
      @NonNull ImageView ivRow1Today, @NonNull ImageView ivRow2Today,
      @NonNull ImageView ivRow3Today, @NonNull LinearLayout llEmptyToday,
      @NonNull LinearLayout llRow0Today, @NonNull LinearLayout llRow1Today,
      @NonNull LinearLayout llRow2Today, @NonNull LinearLayout llRow3Today,
      @NonNull LinearLayout llTasksToday, @NonNull LinearLayout llWidget,
      @NonNull TextView tvDateToday, @NonNull TextView tvEntryHabit, @NonNull TextView tvEntryMood,
      @NonNull TextView tvEntryNote, @NonNull TextView tvEntryTodo,
      @NonNull TextView tvRow0CountToday, @NonNull TextView tvRow0Today,
      @NonNull TextView tvRow1CountToday, @NonNull TextView tvRow1Today,
      @NonNull TextView tvRow2CountToday, @NonNull TextView tvRow2Today,
      @NonNull TextView tvRow3CountToday, @NonNull TextView tvRow3Today) {
    this.rootView = rootView;
    this.ivMoreToday = ivMoreToday;
    this.ivRow0Today = ivRow0Today;
    this.ivRow1Today = ivRow1Today;
    this.ivRow2Today = ivRow2Today;
    this.ivRow3Today = ivRow3Today;
    this.llEmptyToday = llEmptyToday;
    this.llRow0Today = llRow0Today;
    this.llRow1Today = llRow1Today;
    this.llRow2Today = llRow2Today;
    this.llRow3Today = llRow3Today;
    this.llTasksToday = llTasksToday;
    this.llWidget = llWidget;
    this.tvDateToday = tvDateToday;
    this.tvEntryHabit = tvEntryHabit;
    this.tvEntryMood = tvEntryMood;
    this.tvEntryNote = tvEntryNote;
    this.tvEntryTodo = tvEntryTodo;
    this.tvRow0CountToday = tvRow0CountToday;
    this.tvRow0Today = tvRow0Today;
    this.tvRow1CountToday = tvRow1CountToday;
    this.tvRow1Today = tvRow1Today;
    this.tvRow2CountToday = tvRow2CountToday;
    this.tvRow2Today = tvRow2Today;
    this.tvRow3CountToday = tvRow3CountToday;
    this.tvRow3Today = tvRow3Today;
  }

  /**
   * Narrows ViewBinding's return type to LinearLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetWithQuickEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater builds the root without layout params from any parent, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent,
   * parent.addView throws a NullPointerException.
   */
  @NonNull
  public static AppWidgetWithQuickEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even with a parent, so the inflater can still derive
    // layout params from that parent while the single addView below decides attachment.
    View root = inflater.inflate(R.layout.app_widget_with_quick_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each found view is assigned through the generic return of findChildViewById, so a view with
   * the right id but the wrong class throws ClassCastException instead of the missing-view
   * message.
   */
  @NonNull
  public static AppWidgetWithQuickEntryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups run in a fixed order, so when several views are missing only the first is reported:
    // with both tv_date_today and tv_row_3_today absent, the message names tv_date_today.
    missingId: {
      id = R.id.iv_more_today;
      ImageView ivMoreToday = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreToday == null) {
        break missingId;
      }

      id = R.id.iv_row_0_today;
      ImageView ivRow0Today = ViewBindings.findChildViewById(rootView, id);
      if (ivRow0Today == null) {
        break missingId;
      }

      id = R.id.iv_row_1_today;
      ImageView ivRow1Today = ViewBindings.findChildViewById(rootView, id);
      if (ivRow1Today == null) {
        break missingId;
      }

      id = R.id.iv_row_2_today;
      ImageView ivRow2Today = ViewBindings.findChildViewById(rootView, id);
      if (ivRow2Today == null) {
        break missingId;
      }

      id = R.id.iv_row_3_today;
      ImageView ivRow3Today = ViewBindings.findChildViewById(rootView, id);
      if (ivRow3Today == null) {
        break missingId;
      }

      id = R.id.ll_empty_today;
      LinearLayout llEmptyToday = ViewBindings.findChildViewById(rootView, id);
      if (llEmptyToday == null) {
        break missingId;
      }

      id = R.id.ll_row_0_today;
      LinearLayout llRow0Today = ViewBindings.findChildViewById(rootView, id);
      if (llRow0Today == null) {
        break missingId;
      }

      id = R.id.ll_row_1_today;
      LinearLayout llRow1Today = ViewBindings.findChildViewById(rootView, id);
      if (llRow1Today == null) {
        break missingId;
      }

      id = R.id.ll_row_2_today;
      LinearLayout llRow2Today = ViewBindings.findChildViewById(rootView, id);
      if (llRow2Today == null) {
        break missingId;
      }

      id = R.id.ll_row_3_today;
      LinearLayout llRow3Today = ViewBindings.findChildViewById(rootView, id);
      if (llRow3Today == null) {
        break missingId;
      }

      id = R.id.ll_tasks_today;
      LinearLayout llTasksToday = ViewBindings.findChildViewById(rootView, id);
      if (llTasksToday == null) {
        break missingId;
      }

      // No id is assigned for this step because nothing is searched; if rootView is not a
      // LinearLayout, this cast throws ClassCastException before the remaining text views are
      // looked up.
      LinearLayout llWidget = (LinearLayout) rootView;

      id = R.id.tv_date_today;
      TextView tvDateToday = ViewBindings.findChildViewById(rootView, id);
      if (tvDateToday == null) {
        break missingId;
      }

      id = R.id.tv_entry_habit;
      TextView tvEntryHabit = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryHabit == null) {
        break missingId;
      }

      id = R.id.tv_entry_mood;
      TextView tvEntryMood = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryMood == null) {
        break missingId;
      }

      id = R.id.tv_entry_note;
      TextView tvEntryNote = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryNote == null) {
        break missingId;
      }

      id = R.id.tv_entry_todo;
      TextView tvEntryTodo = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryTodo == null) {
        break missingId;
      }

      id = R.id.tv_row_0_count_today;
      TextView tvRow0CountToday = ViewBindings.findChildViewById(rootView, id);
      if (tvRow0CountToday == null) {
        break missingId;
      }

      id = R.id.tv_row_0_today;
      TextView tvRow0Today = ViewBindings.findChildViewById(rootView, id);
      if (tvRow0Today == null) {
        break missingId;
      }

      id = R.id.tv_row_1_count_today;
      TextView tvRow1CountToday = ViewBindings.findChildViewById(rootView, id);
      if (tvRow1CountToday == null) {
        break missingId;
      }

      id = R.id.tv_row_1_today;
      TextView tvRow1Today = ViewBindings.findChildViewById(rootView, id);
      if (tvRow1Today == null) {
        break missingId;
      }

      id = R.id.tv_row_2_count_today;
      TextView tvRow2CountToday = ViewBindings.findChildViewById(rootView, id);
      if (tvRow2CountToday == null) {
        break missingId;
      }

      id = R.id.tv_row_2_today;
      TextView tvRow2Today = ViewBindings.findChildViewById(rootView, id);
      if (tvRow2Today == null) {
        break missingId;
      }

      id = R.id.tv_row_3_count_today;
      TextView tvRow3CountToday = ViewBindings.findChildViewById(rootView, id);
      if (tvRow3CountToday == null) {
        break missingId;
      }

      id = R.id.tv_row_3_today;
      TextView tvRow3Today = ViewBindings.findChildViewById(rootView, id);
      if (tvRow3Today == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView is cast again here and is the same
      // object already held in llWidget.
      return new AppWidgetWithQuickEntryBinding((LinearLayout) rootView, ivMoreToday, ivRow0Today,
          ivRow1Today, ivRow2Today, ivRow3Today, llEmptyToday, llRow0Today, llRow1Today, llRow2Today,
          llRow3Today, llTasksToday, llWidget, tvDateToday, tvEntryHabit, tvEntryMood, tvEntryNote,
          tvEntryTodo, tvRow0CountToday, tvRow0Today, tvRow1CountToday, tvRow1Today,
          tvRow2CountToday, tvRow2Today, tvRow3CountToday, tvRow3Today);
    }
    // id still holds the value assigned just before the failed lookup; getResourceName turns it
    // into a package:type/entry name such as <package>:id/tv_row_0_today.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here at bind time, with the resource name, keeps every @NonNull field of a returned
    // instance non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
