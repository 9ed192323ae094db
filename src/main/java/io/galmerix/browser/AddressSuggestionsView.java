/*
 * Shows a scrollable, height-capped dropdown of entries as tappable rows, each with an optional
 * title above host and path taken from the normalized URL. show rebuilds rows only when the entry
 * list changes and skips entries whose URL fails AddressInput.normalizeWebUrl, so row indexes can
 * differ from displayedEntries indexes. selectedIndex tracks a keyboard highlight over the child
 * rows, with -1 meaning none; moveSelection moves it and activateSelection clicks it. A row click
 * hands its entry to the callback from the latest show call. clear resets the list, the highlight
 * and the callback and hides the view.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Scrollable list of address suggestions with keyboard-driven selection.
 */
final class AddressSuggestionsView extends ScrollView {
  /**
   * Panel palette; MINT colors the host text of a selected row.
   */
  private static final int SURFACE_TOP = 0xFF111C29;
  private static final int SURFACE_BOTTOM = 0xFF0E1723;
  private static final int OUTLINE = 0xFF2A3B50;
  private static final int DIVIDER = 0xFF223044;
  private static final int TEXT = 0xFFF0F6FF;
  private static final int SECONDARY = 0xFFAEBED1;
  private static final int MINT = 0xFF69E8D0;
  /**
   * Height cap applied in onMeasure after conversion with dp.
   */
  private static final int MAX_HEIGHT_DP = 320;

  /**
   * Entries from the last rebuild, compared against new lists to skip redundant rebuilds; can hold
   * more items than there are rows.
   */
  private final List<BrowserState.Entry> displayedEntries = new ArrayList<>();
  private final LinearLayout rows;
  /**
   * Index into the children of rows, or -1 when nothing is highlighted.
   */
  private int selectedIndex = -1;
  /**
   * Replaced on each show and nulled by clear; row clicks do nothing while it is null.
   */
  private Consumer<BrowserState.Entry> selectionCallback;

  AddressSuggestionsView(Context context) {
    super(context);
    GradientDrawable background =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {SURFACE_TOP, SURFACE_BOTTOM});
    background.setCornerRadius(dp(18));
    background.setStroke(dp(1), OUTLINE);
    setBackground(background);
    // Clipping keeps row backgrounds inside the rounded outline.
    setClipToOutline(true);
    setElevation(dp(8));
    setPadding(dp(1), dp(1), dp(1), dp(1));
    // Not focusable, so focus stays elsewhere while keys move the highlight.
    setFocusable(false);

    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable divider = new GradientDrawable();
    divider.setColor(DIVIDER);
    divider.setSize(0, dp(1));
    rows.setDividerDrawable(divider);
    rows.setDividerPadding(dp(14));
    rows.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    addView(
        rows,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Hidden until show produces at least one row.
    setVisibility(GONE);
  }

  void show(List<BrowserState.Entry> entries, Consumer<BrowserState.Entry> onSelected) {
    // The old highlight is cleared while selectedIndex still refers to the current children,
    // before any rebuild replaces them.
    if (selectedIndex >= 0) {
      rows.getChildAt(selectedIndex).setSelected(false);
    }
    selectedIndex = -1;
    selectionCallback = onSelected;
    // Equal lists by List.equals keep the existing row views.
    if (!displayedEntries.equals(entries)) {
      displayedEntries.clear();
      displayedEntries.addAll(entries);
      rows.removeAllViews();
      for (BrowserState.Entry entry : entries) {
        String normalized = AddressInput.normalizeWebUrl(entry.url);
        if (normalized != null) {
          rows.addView(
              suggestion(entry, normalized),
              new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      }
    }
    scrollTo(0, 0);
    // Scroll resets to the top; the view stays GONE when the list is empty or no URL normalized.
    setVisibility(rows.getChildCount() == 0 ? GONE : VISIBLE);
  }

  void clear() {
    selectedIndex = -1;
    selectionCallback = null;
    displayedEntries.clear();
    if (rows.getChildCount() != 0) {
      rows.removeAllViews();
    }
    setVisibility(GONE);
  }

  /**
   * Returns whether the move was consumed. With 3 rows: from 2, +1 gives 3, consumed with no
   * change; from 0, -1 gives -1, clearing the highlight; from -1, -1 gives -2, returning false for
   * the caller to handle.
   */
  boolean moveSelection(int direction) {
    if (getVisibility() != VISIBLE) {
      return false;
    }
    int nextIndex = selectedIndex + direction;
    if (nextIndex < -1) {
      return false;
    }
    if (nextIndex >= rows.getChildCount()) {
      return true;
    }
    if (selectedIndex >= 0) {
      rows.getChildAt(selectedIndex).setSelected(false);
    }
    selectedIndex = nextIndex;
    if (selectedIndex >= 0) {
      View selected = rows.getChildAt(selectedIndex);
      selected.setSelected(true);
      // Scrolls the highlighted row fully into view without animation.
      selected.requestRectangleOnScreen(
          new Rect(0, 0, selected.getWidth(), selected.getHeight()), true);
    }
    return true;
  }

  boolean activateSelection() {
    if (getVisibility() != VISIBLE || selectedIndex < 0) {
      return false;
    }
    // performClick runs the row listener, so keyboard activation passes the same checks as a tap.
    return rows.getChildAt(selectedIndex).performClick();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // UNSPECIFIED, or an AT_MOST bound above the cap, becomes AT_MOST of the cap; EXACTLY and
    // smaller bounds pass through. At density 2 the cap is 640px.
    int mode = MeasureSpec.getMode(heightMeasureSpec);
    int maximum = dp(MAX_HEIGHT_DP);
    int constrainedHeight =
        mode == MeasureSpec.UNSPECIFIED
                || (mode == MeasureSpec.AT_MOST && MeasureSpec.getSize(heightMeasureSpec) > maximum)
            ? MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST)
            : heightMeasureSpec;
    super.onMeasure(widthMeasureSpec, constrainedHeight);
  }

  private View suggestion(BrowserState.Entry entry, String normalized) {
    // normalized came from normalizeWebUrl, so URI.create is expected to succeed.
    URI uri = URI.create(normalized);
    String origin = uri.getScheme() + "://" + uri.getRawAuthority();
    String displayHost = "https".equals(uri.getScheme()) ? uri.getRawAuthority() : origin;
    String rawPath = uri.getRawPath();
    String displayPath = "/".equals(rawPath) ? "" : rawPath;
    String title = entry.title;
    // Show the title unless it is just the URL itself.
    boolean hasTitle = !TextUtils.isEmpty(title) && (!normalized.startsWith(title) || !title.contains("://"));

    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.VERTICAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(56));
    GradientDrawable cardBody =
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0xFF1B363B, 0xFF182B38});
    cardBody.setCornerRadius(dp(12));
    cardBody.setStroke(dp(1), 0xFF3A625F);
    StateListDrawable selectionCard = new StateListDrawable();
    // The inset card (5dp sides, 3dp top and bottom) is drawn only in the selected state;
    // otherwise the row is transparent.
    selectionCard.addState(
        new int[] {android.R.attr.state_selected},
        new InsetDrawable(cardBody, dp(5), dp(3), dp(5), dp(3)));
    selectionCard.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
    RippleDrawable background =
        new RippleDrawable(
            ColorStateList.valueOf(0x3069E8D0), selectionCard, new ColorDrawable(Color.WHITE));
    row.setBackground(background);
    row.setPadding(dp(14), dp(10), dp(14), dp(10));
    row.setAccessibilityDelegate(BUTTON_ACCESSIBILITY);
    row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    row.setContentDescription((hasTitle ? title + ", " : "") + origin + displayPath);
    row.setOnClickListener(
        view -> {
          // Only act while the row is part of the live suggestion set.
          if (view.getParent() == rows && selectionCallback != null) {
            selectionCallback.accept(entry);
          }
        });
    row.setFocusable(false);

    if (hasTitle) {
      row.addView(text(title, 16, TEXT, true, 2));
    }
    LinearLayout urlRow = new LinearLayout(getContext());
    urlRow.setBaselineAligned(false);
    // Forced LTR so the host precedes the path under RTL locales.
    urlRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    TextView host = text(displayHost, hasTitle ? 13 : 15, hasTitle ? SECONDARY : TEXT, !hasTitle, 1);
    host.setTextColor(
        new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_selected}, StateSet.WILD_CARD},
            new int[] {MINT, hasTitle ? SECONDARY : TEXT}));
    host.setTextDirection(View.TEXT_DIRECTION_LTR);
    // Middle ellipsis keeps both ends of a long host visible.
    host.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    urlRow.addView(host, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (!displayPath.isEmpty()) {
      TextView path = text(displayPath, hasTitle ? 13 : 15, SECONDARY, false, 1);
      path.setTextDirection(View.TEXT_DIRECTION_LTR);
      // Weight 1 gives the path the width left after the host and ellipsizes its end.
      urlRow.addView(path, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (hasTitle) {
      urlParams.topMargin = dp(4);
    }
    row.addView(urlRow, urlParams);
    return row;
  }

  /**
   * Labels are single- or multi-line per lines, end-ellipsized, hidden from accessibility, and
   * medium weight when strongTitle.
   */
  private TextView text(String value, int sizeSp, int color, boolean strongTitle, int lines) {
    TextView label = new TextView(getContext());
    label.setText(value);
    label.setTextSize(sizeSp);
    label.setTextColor(color);
    label.setIncludeFontPadding(false);
    label.setMaxLines(lines);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (strongTitle) {
      label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
    return label;
  }

  private int dp(int value) {
    // Rounds to the nearest pixel, e.g. 18 at density 2.625 gives 47.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Stateless, so one instance is shared by every row.
   */
  private static final View.AccessibilityDelegate BUTTON_ACCESSIBILITY =
      new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          info.setClassName(Button.class.getName());
        }
      };
}
