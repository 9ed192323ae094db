/*
 * Builds the browser's scrollable home screen: a header, a grid of shortcut tiles and, outside
 * incognito, a card for the last visited page, all stacked in a column capped at 432dp and
 * centred. The constructor adds rows in that order through addRow, and the incognito and
 * managedMode flags decide which rows appear. setLastVisited later fills or hides the card through
 * VisitCard.bind. The shortcut list is filtered once at class load and also indexed as
 * HistorySuggestions for other callers. ShortcutGrid switches from two columns to one when the
 * widest tile no longer fits, and dp converts every size using the display density.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Bounded home surface with shortcuts to the official sites and the last visited page. */
final class HomePanel extends ScrollView {
    /**
     * Colours are packed ARGB ints with full alpha; SURFACE and SURFACE_DARK are the two stops of
     * every card gradient.
     */
    private static final int BACKGROUND = 0xFF0A111B;
    private static final int SURFACE = 0xFF162638;
    private static final int SURFACE_DARK = 0xFF0D1826;
    private static final int BORDER = 0xFF30465A;
    private static final int TEXT = 0xFFF1F7FF;
    private static final int SECONDARY = 0xFFB4C4D5;
    private static final int VIOLET = 0xFFB5A8F2;
    private static final int MINT = 0xFF69E8D0;
    /**
     * Evaluated once at class load and drops every entry for which SiteSafety.isPausedWalletUrl
     * returns true, so both the grid and the suggestion index only ever see the remaining entries.
     */
    private static final Shortcut[] SHORTCUTS = Arrays.stream(new Shortcut[] {
            new Shortcut("Harbor", "https://harbor.example/", R.drawable.shortcut_galmerix),
            new Shortcut("Swap", "https://swap.harbor.example/", R.drawable.shortcut_swap),
            new Shortcut("Wallet", "https://vault.harbor.example/", R.drawable.shortcut_wallet),
            new Shortcut("BlockBriefNews", "https://blockbriefnews.com/", R.drawable.shortcut_blockbriefnews)
    }).filter(shortcut -> !SiteSafety.isPausedWalletUrl(shortcut.url)).toArray(Shortcut[]::new);
    /**
     * Not part of SHORTCUTS, so it never reaches the suggestion index; addShortcuts appends it
     * only in managed mode.
     */
    private static final Shortcut TOOLS_DIRECTORY =
            new Shortcut("All apps", "https://harbor.example/tools/directory", R.drawable.ic_browser);
    /**
     * Static fields initialise in source order, so this must stay below SHORTCUTS; moved above it,
     * indexShortcuts would read a null array.
     */
    private static final HistorySuggestions SHORTCUT_SUGGESTIONS = indexShortcuts();
    /**
     * One stateless delegate is shared by every tappable row; reporting the Button class name
     * makes accessibility services announce the rows as buttons even though they are layouts.
     */
    private static final View.AccessibilityDelegate BUTTON_ACCESSIBILITY = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
        }
    };

    /**
     * Centred, width-capped container that receives every row added by addRow.
     */
    private final LinearLayout column;
    /**
     * Null exactly when the panel was built for incognito, which turns setLastVisited into a
     * no-op.
     */
    private final VisitCard lastVisitedCard;

    /**
     * Same as the four-argument constructor with managedMode false.
     */
    HomePanel(Context context, boolean incognito, Consumer<String> navigate) {
        this(context, incognito, false, navigate);
    }

    /**
     * Rows by flags: normal gives header, shortcuts and the last-visited card; incognito alone
     * gives header and notice; incognito with managedMode gives header and the managed shortcut
     * set; managedMode alone gives all three rows with the managed set.
     */
    HomePanel(Context context, boolean incognito, boolean managedMode, Consumer<String> navigate) {
        super(context);
        // Stretches the inner frame to at least the viewport height when the content is shorter.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        // Incognito changes only the first gradient stop.
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {incognito ? 0xFF17162B : 0xFF101C2A, BACKGROUND, BACKGROUND}));
        FrameLayout scroll = new FrameLayout(context);
        scroll.setPadding(dp(14), dp(10), dp(14), dp(18));
        addView(scroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 432dp is an upper bound; on narrower screens the column takes the full width minus the
        // frame's 14dp side padding.
        column = new BoundedColumn(context, dp(432));
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(column, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        addHeader(incognito, managedMode);
        if (!incognito || managedMode) addShortcuts(navigate, managedMode);
        // lastVisitedCard is final, so every path must assign it before returning.
        if (incognito) { lastVisitedCard = null; return; }
        lastVisitedCard = new VisitCard(navigate);
        // The card starts hidden until setLastVisited binds an entry with a usable URL.
        addRow(lastVisitedCard, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10);
    }

    void setLastVisited(BrowserState.Entry entry) {
        if (lastVisitedCard != null) lastVisitedCard.bind(entry);
    }

    /**
     * Returns the single instance built at class load on every call.
     */
    static HistorySuggestions shortcutSuggestions() {
        return SHORTCUT_SUGGESTIONS;
    }

    /**
     * Each remaining shortcut becomes an entry whose title is its display name; managed-mode
     * filtering and TOOLS_DIRECTORY are not applied here.
     */
    private static HistorySuggestions indexShortcuts() {
        List<BrowserState.Entry> entries = new ArrayList<>(SHORTCUTS.length);
        for (Shortcut shortcut : SHORTCUTS) entries.add(new BrowserState.Entry(shortcut.url, shortcut.name));
        return new HistorySuggestions(entries);
    }

    private void addHeader(boolean incognito, boolean managedMode) {
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        header.setMinimumHeight(dp(66));
        // Incognito draws a vector shield; otherwise the app icon is shown and hidden from
        // accessibility, since the title already names the screen.
        View icon = incognito ? new ShieldIcon(getContext()) : new ImageView(getContext());
        if (incognito) {
            icon.setBackground(shape(0xFF242039, 0xFF4A406C, 11));
        } else {
            ((ImageView) icon).setImageResource(R.drawable.ic_browser);
            ((ImageView) icon).setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        iconParams.setMarginEnd(dp(10));
        header.addView(icon, iconParams);
        // managedMode takes precedence over incognito, so an incognito managed panel reads
        // Official sites.
        TextView title = label(
                managedMode ? "Official sites" : incognito ? "Private tab" : "Harbor Browser",
                21, TEXT, true);
        title.setLetterSpacing(-0.018f);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Incognito headers sit directly in the column on their own rounded background, without
        // the artwork.
        if (incognito) {
            header.setBackground(shape(0xFF1D1B32, 0xFF39334E, 16));
            addRow(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
            // The history notice is left out in managed mode.
            if (managedMode) return;
            TextView notice = label(
                    "Pages opened here stay out of your browsing history.", 15, SECONDARY, false);
            notice.setPadding(dp(4), 0, dp(4), 0);
            addRow(notice, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 12);
            return;
        }
        ImageView art = new ImageView(getContext());
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Sized by the header rather than the artwork: the header is measured first, its height is
        // resolved against the incoming spec, and the frame is then measured at exactly that
        // height so the MATCH_PARENT art and mask stretch to it. The image resource is set on the
        // first measure.
        FrameLayout brandSurface = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (art.getDrawable() == null) art.setImageResource(R.drawable.browser_home_art);
                measureChild(header, widthMeasureSpec, heightMeasureSpec);
                // resolveSize keeps the header height under an UNSPECIFIED spec and caps it at the
                // spec size under AT_MOST; a 180px header against AT_MOST 150px gives 150px.
                int height = resolveSize(header.getMeasuredHeight(), heightMeasureSpec);
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        // Forcing LTR, which the children including the header inherit, keeps the END-gravity art
        // on the right edge where the left-to-right mask fades into it, in right-to-left locales
        // too.
        brandSurface.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        brandSurface.setBackground(shape(SURFACE_DARK, 0, 17));
        // The stroke lives on the foreground so the border is drawn over the art; the background's
        // stroke colour 0 is fully transparent, and clipping to its rounded outline trims the
        // art's corners.
        brandSurface.setForeground(shape(0, 0xFF3A566B, 17));
        brandSurface.setClipToOutline(true);
        brandSurface.addView(
                art, new FrameLayout.LayoutParams(dp(200), LayoutParams.MATCH_PARENT, Gravity.END));
        View artMask = new View(getContext());
        // Alpha rises from fully transparent to nearly opaque and then drops again, blending the
        // art's edge into the surface behind the header text.
        artMask.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0x00101C2A, 0xF0101C2A, 0x30101C2A}));
        artMask.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brandSurface.addView(artMask, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added last so it draws above the art and the mask.
        brandSurface.addView(header, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        addRow(brandSurface, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
    }

    private void addShortcuts(Consumer<String> navigate, boolean managedMode) {
        List<View> cards = new ArrayList<>(SHORTCUTS.length);
        for (Shortcut shortcut : SHORTCUTS) {
            // In managed mode only shortcuts that SiteSafety.isProtectedGalmeRixUrl accepts are
            // kept.
            if (managedMode && !SiteSafety.isProtectedGalmeRixUrl(shortcut.url)) continue;
            cards.add(shortcut(shortcut, navigate));
        }
        // Always appended as the final tile, so with an odd count it lands alone on a full-width
        // row.
        if (managedMode) cards.add(shortcut(TOOLS_DIRECTORY, navigate));
        addRow(new ShortcutGrid(getContext(), dp(8), cards.toArray(new View[0])),
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10);
    }

    /**
     * Builds one tile with the icon above the label; both children are hidden from accessibility
     * so the row is read as one button described as Open plus the name.
     */
    private View shortcut(Shortcut shortcut, Consumer<String> navigate) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setMinimumHeight(dp(78));
        row.setPadding(dp(8), dp(9), dp(8), dp(9));
        makeAction(row, "Open " + shortcut.name, () -> navigate.accept(shortcut.url), 14);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(shortcut.iconResource);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setBackground(shape(BACKGROUND, 0xFF2F4759, 10));
        icon.setClipToOutline(true);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(6);
        TextView label = label(shortcut.name, 14, TEXT, true);
        label.setGravity(Gravity.CENTER);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(label, labelParams);
        return row;
    }

    /**
     * Shared styling and click wiring for the tiles and the visit card: a ripple over a
     * state-dependent card surface, with the white rounded mask confining the ripple to the same
     * corner radius.
     */
    private void makeAction(View row, String description, Runnable action, int radiusDp) {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so the focused entry must come
        // before the empty set, which matches every state.
        background.addState(new int[] {android.R.attr.state_focused},
                cardSurface(MINT, radiusDp));
        background.addState(new int[0], cardSurface(BORDER, radiusDp));
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3869E8D0), background, shape(0xFFFFFFFF, 0, radiusDp)));
        row.setContentDescription(description);
        row.setAccessibilityDelegate(BUTTON_ACCESSIBILITY);
        row.setFocusable(true);
        // The clicked view is ignored; the action closes over whatever data the caller captured.
        row.setOnClickListener(ignored -> action.run());
    }

    /**
     * Tappable summary of the last visited page; it stays GONE and ignores clicks until bind
     * supplies an entry whose URL normalizes.
     */
    private final class VisitCard extends LinearLayout {
        private final TextView pageTitle;
        private final TextView siteAddress;
        private String url;

        VisitCard(Consumer<String> navigate) {
            super(HomePanel.this.getContext());
            setOrientation(VERTICAL);
            setPadding(dp(12), dp(9), dp(12), dp(9));
            makeAction(this, "Last visited", () -> {
                // Reads the field at click time, so the card opens the most recently bound URL.
                if (url != null) navigate.accept(url);
            }, 16);
            addMutedLabel("Last visited", 12, SECONDARY, false, 0);
            pageTitle = addMutedLabel("", 15, TEXT, true, 4);
            pageTitle.setMaxLines(2);
            pageTitle.setEllipsize(TextUtils.TruncateAt.END);
            siteAddress = addMutedLabel("", 12, SECONDARY, false, 3);
            siteAddress.setSingleLine(true);
            siteAddress.setEllipsize(TextUtils.TruncateAt.START);
            siteAddress.setTextDirection(View.TEXT_DIRECTION_LTR);
            setVisibility(View.GONE);
        }

        void bind(BrowserState.Entry entry) {
            // A null entry and a URL that AddressInput.normalizeWebUrl rejects both reset the card
            // to its hidden, empty state.
            String normalized = entry == null ? null : AddressInput.normalizeWebUrl(entry.url);
            if (normalized == null) {
                url = null;
                pageTitle.setText("");
                siteAddress.setText("");
                setContentDescription("Last visited");
                setVisibility(View.GONE);
                return;
            }
            // The raw entry URL is kept for navigation; the normalized form is used only to derive
            // the host that is shown.
            url = entry.url;
            String host = URI.create(normalized).getRawAuthority();
            String title = entry.title;
            // An empty title, or a title that is only the address itself, such as one equal to the
            // normalized URL or a prefix of it containing ://, is replaced by the host.
            if (TextUtils.isEmpty(title) || (normalized.startsWith(title) && title.contains("://"))) {
                title = host;
            }
            // When the title already equals the host, the address line is hidden so the host is
            // not shown twice.
            boolean showHost = !host.equals(title);
            pageTitle.setText(title);
            siteAddress.setText(showHost ? host : "");
            siteAddress.setVisibility(showHost ? View.VISIBLE : View.GONE);
            // The spoken text carries the title and host because the inner labels are hidden from
            // accessibility.
            setContentDescription("Open last visited, " + title
                    + (showHost ? ", " + host : ""));
            setVisibility(View.VISIBLE);
        }

        /**
         * Adds a label below the previous one with the given top margin in dp, excluded from
         * accessibility in favour of the card's content description.
         */
        private TextView addMutedLabel(
                String text, int sizeSp, int color, boolean medium, int topDp) {
            TextView label = label(text, sizeSp, color, medium);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(topDp);
            addView(label, params);
            return label;
        }
    }

    /**
     * Appends to the column with the top margin given in dp; the order of calls is the on-screen
     * order.
     */
    private void addRow(View view, int width, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(topDp);
        column.addView(view, params);
    }

    private TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(getContext());
        text.setText(value);
        // The single-float overload takes scaled pixels, so sizes follow the user's font scale.
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        // Bold selects the medium sans-serif family instead of a bold style.
        if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    private GradientDrawable shape(int color, int stroke, int radiusDp) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(radiusDp));
        // Every shape gets a 1dp stroke; callers pass colour 0 for an invisible one.
        result.setStroke(dp(1), stroke);
        return result;
    }

    private GradientDrawable cardSurface(int stroke, int radiusDp) {
        GradientDrawable result = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {SURFACE, SURFACE_DARK});
        result.setCornerRadius(dp(radiusDp));
        result.setStroke(dp(1), stroke);
        return result;
    }

    /**
     * Lays out cards two per row and gives an odd last card a row to itself. Every paired row
     * switches to a vertical stack when the container is narrower than two widest cards plus the
     * gap.
     */
    private static final class ShortcutGrid extends LinearLayout {
        private final View[] cards;
        private final int gap;
        private int minimumTwoColumnWidth;
        private boolean stacked;

        ShortcutGrid(Context context, int gap, View... cards) {
            super(context);
            setOrientation(VERTICAL);
            this.cards = cards;
            this.gap = gap;
            // Pairs by index: five cards give rows 0-1, 2-3 and a lone card 4 at full width with
            // no bottom margin.
            for (int index = 0; index < cards.length; index += 2) {
                LinearLayout row = new LinearLayout(context);
                // Turning baseline alignment off keeps the equal-weight tiles top-aligned
                // regardless of their labels' baselines.
                row.setBaselineAligned(false);
                boolean pair = index + 1 < cards.length;
                // The first card of a pair carries the gap as its end margin; cardLayout's second
                // argument is an end margin in column form and a bottom margin in full-width form.
                row.addView(cards[index], cardLayout(!pair, pair ? gap : 0));
                if (pair) row.addView(cards[index + 1], cardLayout(false, 0));
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = index == 0 ? 0 : gap;
                addView(row, params);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Zero means not yet computed: each card is measured once at its natural size and the
            // result is cached until a configuration change. A widest card of 150px with a 16px
            // gap needs 316px, so a 300px width stacks.
            if (minimumTwoColumnWidth == 0) {
                int specification = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                int widestCard = 0;
                for (View card : cards) {
                    card.measure(specification, specification);
                    widestCard = Math.max(widestCard, card.getMeasuredWidth());
                }
                minimumTwoColumnWidth = widestCard * 2 + gap;
            }
            boolean nextStacked = minimumTwoColumnWidth > MeasureSpec.getSize(widthMeasureSpec);
            // Params are rewritten only when the mode flips, because setLayoutParams requests
            // another layout; the field starts false to match the side-by-side rows built by the
            // constructor.
            if (stacked != nextStacked) {
                stacked = nextStacked;
                for (int index = 0; index < getChildCount(); index++) {
                    LinearLayout row = (LinearLayout) getChildAt(index);
                    // Lone cards are already full width in either mode.
                    if (row.getChildCount() < 2) continue;
                    row.setOrientation(stacked ? VERTICAL : HORIZONTAL);
                    row.getChildAt(0).setLayoutParams(cardLayout(stacked, gap));
                    row.getChildAt(1).setLayoutParams(cardLayout(stacked, 0));
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfiguration) {
            super.onConfigurationChanged(newConfiguration);
            // Font scale or density can change natural card widths, so the cached threshold is
            // cleared and recomputed on the next measure.
            minimumTwoColumnWidth = 0;
            requestLayout();
        }

        /**
         * Full form: full width, natural height, bottom margin. Column form: equal weight across
         * the row, filling the row's height, with the margin at the end.
         */
        private static LinearLayout.LayoutParams cardLayout(boolean full, int bottomMargin) {
            if (full) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = bottomMargin;
                return params;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMarginEnd(bottomMargin);
            return params;
        }
    }

    /**
     * Draws the incognito header icon from two line paths on a 24-unit grid, scaled to 62% of the
     * shorter side and centred.
     */
    private static final class ShieldIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ShieldIcon(Context context) {
            super(context);
            paint.setColor(VIOLET);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A 76px square gives side 47.12px, offsets of 14.44px and a scale of about 1.96; the
            // 1.65 stroke width is in grid units, so it scales too.
            float side = Math.min(getWidth(), getHeight()) * 0.62f;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            // save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(left, top);
            float scale = side / 24f;
            canvas.scale(scale, scale);
            // The first path is closed and the second stays open.
            drawPath(canvas, true,
                    12, 2, 21, 6, 21, 12, 18, 17, 12, 22, 6, 17, 3, 12, 3, 6
            );
            drawPath(canvas, false, 8, 12, 11, 15, 16, 9);
            canvas.restore();
        }

        /**
         * points are x,y pairs and need at least one pair; the shared Path is rewound rather than
         * reallocated on each draw.
         */
        private void drawPath(Canvas canvas, boolean closed, int... points) {
            path.rewind();
            path.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2) {
                path.lineTo(points[index], points[index + 1]);
            }
            if (closed) path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Immutable tile description: display label, destination URL and drawable resource id.
     */
    private static final class Shortcut {
        final String name;
        final String url;
        final int iconResource;

        Shortcut(String name, String url, int iconResource) {
            this.name = name;
            this.url = url;
            this.iconResource = iconResource;
        }
    }

    /**
     * Measures at the smaller of the offered width and maximumWidth, always as an exact spec, so
     * children see a fixed width; 1080px offered with a 432dp cap at density 2 gives 864px.
     */
    private static final class BoundedColumn extends LinearLayout {
        private final int maximumWidth;

        BoundedColumn(Context context, int maximumWidth) {
            super(context);
            this.maximumWidth = maximumWidth;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int boundedWidth = Math.min(requestedWidth, maximumWidth);
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 is 38.5 and becomes 39.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
