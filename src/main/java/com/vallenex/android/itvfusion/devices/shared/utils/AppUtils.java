package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.common.images.Size;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAddress;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared (specific to this app) utilities collection.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    private static final float REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT = (float) 16 / 9;
    private static final float REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT = (float) 9 / 13;
    /**
     * This is the inverse of the 9:13 width-to-height ratio above, about 1.444.
     */
    private static final float REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT = (float) 13 / 9;
    private static final float SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT = 9 / (float) 16;
    private static final float SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT = (float) 9 / 26;
    /**
     * Dividing by columns * 1.05 makes each poster about 5% narrower than an exact fit.
     */
    private static final float VISIBILITY_COEF = 1.05f;

    public static final String ABOUT_PLAYER_NAME_AND_VERSION = "player";
    public static final String ABOUT_DRM_VERSION = "drmVersion";

    /**
     * From Android 12 (S) on, every PendingIntent must declare its mutability or creation throws.
     * Older releases get 0 because FLAG_IMMUTABLE does not exist there.
     */
    public static final int FLAG_PENDING_INTENT_ZERO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
    /**
     * This always carries FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE on Android 12 and later.
     */
    public static final int FLAG_PENDING_INTENT_UPDATE_CURRENT = FLAG_PENDING_INTENT_ZERO | PendingIntent.FLAG_UPDATE_CURRENT;

    private static final String PREFERRED_DVR_ID = "preferredDvrId";

    /*
     * Utility function taking a context and url then opening that url
     */
    public static void goToExternalUrl(Activity mActivity, String mExternalUrl, Context mContext) {
        Uri uriUrl = Uri.parse(mExternalUrl);
        Intent goToLink = new Intent(Intent.ACTION_VIEW, uriUrl); // open external link in new activity from url
        try {
            mActivity.startActivity(goToLink);
        } catch (ActivityNotFoundException e) {
            Resources resources = mActivity.getResources();
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setTitle(resources.getString(R.string.error));
            if (!TextUtils.isEmpty(mExternalUrl) && mExternalUrl.startsWith("http")) {
                alertDialog.setMessage(resources.getString(R.string.unhandled_url_intent));
            } else {
                alertDialog.setMessage(resources.getString(R.string.error_wrong_link));
            }
            // The empty listener only lets the button close the dialog.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Returns the version part of the app's version string.
     *
     * @return  The app's version as a string.
     */
    public static String getAppVersion() {
        String verString = "2.7.9-13513_7bd025e502";
        // String.split always returns at least one element, so the version part is never null. For
        // "2.7.9-13513_7bd025e502" it is "2.7.9".
        String[] parts = verString.split("-");   // expected x.x.x-xxxx_xxxxxxxxxx string format
        return parts.length >= 1 ? parts[0] : null;
    }

    /**
     * Returns the build part of the app's version string.
     *
     * @return  The app's build as a string.
     */
    public static String getAppBuild() {
        String verString = "2.7.9-13513_7bd025e502";
        String[] parts = verString.split("-");   // expected x.x.x-xxxx_xxxxxxxxxx string format
        // The build part is the text after the first hyphen, here "13513_7bd025e502". It is null
        // if the string has no hyphen.
        return parts.length >= 2 ? parts[1] : null;
    }

    public static ProgressDialog getFiltersProgressDialog(Context context) {

        Resources resources = context.getResources();

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user, so the caller must dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(resources.getString(R.string.ccl_loading));
        progressDialog.setMessage(resources.getString(R.string.updating_content));

        return progressDialog;
    }

    public static boolean isUsingNewDetailsInfo(SharedFragment currentFragment) {
        return currentFragment.getType() == ItvFragmentType.MX_DETAILS_INFO;
    }

    /**
     * Creates a new TextView using the "epg_day" layout with the given text color.
     *
     * @return A newly inflated text view.
     */
    public static TextView makeTitleView(LayoutInflater inflater, ViewGroup container, int tintColor) {
        // Inflating without attaching lets the container supply layout attributes. The params are
        // then replaced with MATCH_PARENT and the caller adds the view.
        TextView newView = (TextView) inflater.inflate(R.layout.epg_day, container,false);
        newView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newView.setTextColor(tintColor);
        return newView;
    }

    /**
     * Return the 'search title' text that is created using a string resource and the search query.
     *
     * @param resources The resources to use.
     * @param query     Search query as String.
     * @return          A formatted string with the query embedded.
     */
    public static String getSearchProviderString(Resources resources,
                                                 String query) {
        String title = resources.getString(R.string.phone_search_title);
        // Every "##QUERY##" in the resource is replaced. A null query makes String.replace throw.
        title = title.replace("##QUERY##", query);
        return title;
    }

    /*
    Builds a list of all available filters and marks the applied ones
     */
    public static void generateFilterView(FlowLayout filterHost,
                                          OnFilterClickListener listener,
                                          List<VodFilterItem> listVodFilterItems,
                                          long selectedFilterIndex) {
        //Clear view from previous selections
        filterHost.removeAllViews();

        generateFilterList(
                filterHost,
                listener,
                listVodFilterItems,
                selectedFilterIndex);
    }

    /*
Builds a list of all available filters and marks the applied ones
 */
    public static void generateFilterView(HorizontalScrollView filterHost,
                                          OnFilterClickListener listener,
                                          List<VodFilterItem> listVodFilterItems,
                                          long selectedFilterIndex) {
        //Clear view from previous selections
        filterHost.removeAllViews();

        //Create a view group to show filters on the same line
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout mContainer = new LinearLayout(filterHost.getContext());
        mContainer.setLayoutParams(mLayoutParams);

        generateFilterList(
                mContainer,
                listener,
                listVodFilterItems,
                selectedFilterIndex);

        filterHost.addView(mContainer);
    }

    /**
     * Helper method of generateFilterView, generateFilterList generates the list of filter items to the given container.
     * Filter item view contains the title of the filter and the cross icon attached to it.
     *
     * @param filterHost the layout to which the filter items are added
     * @param listener   the listener to be triggered when a filter item is clicked
     * @param listVodFilterItems the filters to display
     * @param selectedFilterIndex Long.MIN_VALUE to display the filters as applied
     */
    private static void generateFilterList(ViewGroup filterHost,
                                            OnFilterClickListener listener,
                                            List<VodFilterItem> listVodFilterItems,
                                            long selectedFilterIndex) {
        for (final VodFilterItem item : listVodFilterItems) {


            LinearLayout filterItem = (LinearLayout) LayoutInflater.from(filterHost.getContext())
                    .inflate(R.layout.vod_filter_item, filterHost, false);

            TextView filterName = filterItem.findViewById(R.id.vod_filter_name);
            ImageView removeIv = filterItem.findViewById(R.id.vod_filter_item_remove_iv);

            final int white = ContextCompat.getColor(filterHost.getContext(), android.R.color.white);
            final int black = ContextCompat.getColor(filterHost.getContext(), android.R.color.black);

            filterName.setText(item.getName());
            filterItem.setOnClickListener(v -> {
                // The listener removes itself before notifying, so a quick second tap on the same
                // item cannot report the filter twice.
                filterItem.setOnClickListener(null);
                listener.onFilterClicked(item);
            });


            // Only Long.MIN_VALUE selects the applied look with the remove icon. Any other value
            // shows every item unapplied, and the index is not used otherwise.
            if (selectedFilterIndex == Long.MIN_VALUE) {
                filterName.setTextColor(black);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background_applied);
                removeIv.setVisibility(View.VISIBLE);
            } else {
                filterName.setTextColor(white);
                filterItem.setBackgroundResource(R.drawable.vod_filter_background);
                removeIv.setVisibility(View.GONE);
            }

            filterHost.addView(filterItem);
        }
    }

    public static boolean isSystemRotationAllowed(ContentResolver cr) {
        // A missing setting reads as 0, which is treated as rotation locked.
        int rotated = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        return rotated == 1;
    }

    public static void setTabletOrientation(ContentResolver cr, Activity activity) {
        if (isSystemRotationAllowed(cr)) {
            // Sensor landscape allows both landscape directions. When the user has locked
            // rotation, one fixed landscape is requested.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void setOrientation(ContentResolver cr, Activity activity) {
        // Tablets are kept in landscape and phones in portrait, whatever the content.
        if (LayoutUtils.isTablet()) {
            setTabletOrientation(cr, activity);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void sendOneSignalTags() {
        try {
            SessionDataManager sessionDataManager = ItvSession.getInstance().getSessionData();
            UserAddress addr = sessionDataManager.getUserAddress();

            JSONObject jsonTags = new JSONObject();
            jsonTags.put("account_id", sessionDataManager.getAccountId());
            jsonTags.put("device_id", sessionDataManager.getDeviceId());
            // Without an address, zip_code and city are left out of the tags.
            if (addr != null) {
                jsonTags.put("zip_code", addr.zip);
                jsonTags.put("city", addr.city);
            }
            jsonTags.put("region_id", sessionDataManager.getRegionId());

            // The device is subscribed before the tags are sent. A JSON failure skips both.
            PushNotifications.subscribe();
            PushNotifications.sendTags(jsonTags);
        } catch (JSONException e) {
            ItvLog.w(TAG, "sendOneSignalTags() failed to create JSON!", e);
        }
    }

    /**
     * Returns stripe poster dimensions for the given orientation and user selected grid size
     *
     * @param context context is used to access device dimensions
     * @param stripePosterStyle stripe poster style (StripeStyle.STYLE_* constants)
     * @param orientation screen orientation (Configuration.ORIENTATION_* constants)
     * @param gridSize grid size selected by user
     * @return stripe poster dimensions
     */
    public static Size getStripePosterWidthHeight(Context context, int stripePosterStyle, int orientation, int gridSize) {
        int width = LayoutUtils.getScreenWidth();
        int height = getPosterHeight(context, stripePosterStyle, orientation, gridSize);

        // This compares against 512 directly rather than StripeStyle.isSuperhero, which
        // getPosterHeight uses. Both checks must agree or width and height come from different
        // styles.
        if (stripePosterStyle == 512) { // superhero style: full screen width
            return new Size(width, height);
        } else {
            final float heightToWidthCoefficient;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The coefficient is width over height, so width = height * coefficient. Example:
                // portrait height 185 gives width 328, landscape height 476 gives width 329, and
                // any other orientation gives a square.
                heightToWidthCoefficient = REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heightToWidthCoefficient = REGULAR_STRIPE_VERTICAL_WIDTH_TO_HEIGHT_COEFFICIENT;
            } else {
                heightToWidthCoefficient = 1;
            }
            return new Size((int)(height * heightToWidthCoefficient), height);
        }
    }

    /**
     * Returns the number of images in a single row for the given grid size
     *
     * @param context context is used to access device dimensions
     * @param orientation screen orientation (Configuration.ORIENTATION_* constants)
     * @param gridSize grid size selected by user (32 large, 8 small, anything else medium)
     * @return number of posters in a row
     */
    public static int getNumColumns(Context context, int orientation, int gridSize) {

        final int numMoviesPerRow;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The default label sits between the cases, but Java still matches 32 and 8 first.
            // Only other values fall to medium. Portrait reads the "horizontal" resources.
            switch (gridSize) {
                case 32:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_horizontal_large_items_count);
                    break;
                default:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_horizontal_medium_items_count);
                    break;
                case 8:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_horizontal_small_items_count);
                    break;
            }
        } else {
            switch (gridSize) {
                case 32:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_vertical_large_items_count);
                    break;
                default:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_vertical_medium_items_count);
                    break;
                case 8:
                    numMoviesPerRow = context.getResources().getInteger(R.integer.grid_row_vertical_small_items_count);
                    break;
            }
        }

        return numMoviesPerRow;
    }

    public static Size getGridPosterSize(Context context, final int stripePosterStyle, final int orientation, final int gridSize) {
        Resources res = context.getResources();

        //Item padding
        final int vod_item_padding = res.getDimensionPixelSize(R.dimen.vod_item_padding);
        final int vod_filter_padding = res.getDimensionPixelSize(R.dimen.vod_filter_padding_top);

        //Compute aspect ratio for selected grid size and orientation
        final int numMoviesPerRow = getNumColumns(context, orientation, gridSize);
        // Integer division happens before the item padding is removed. Example: screen 1080,
        // filter padding 16, 3 columns and item padding 8 give (1080 - 32) / 3 - 16 = 333. The
        // column count resources must be non-zero here and in getPosterHeight.
        final int posterWidth = (LayoutUtils.getScreenWidth() - 2 * vod_filter_padding) / numMoviesPerRow - 2 * vod_item_padding;
        float heightToWidthCoefficient = 1;
        // Portrait grids use 9:16 (333 gives 187) and landscape grids use 13:9 (333 gives 481).
        // Any other orientation gives a square.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            heightToWidthCoefficient = SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightToWidthCoefficient = REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT;
        }

        return new Size(posterWidth, (int)(posterWidth * heightToWidthCoefficient));
    }

    /**
     * Returns poster height in px for the given parameters.
     *
     * @param context context is used to access device dimensions
     * @param stripePosterStyle stripe poster style (StripeStyle.STYLE_* constants)
     * @param orientation screen orientation (Configuration.ORIENTATION_* constants)
     * @param gridSize grid size selected by user
     * @return poster height in px
     */
    public static int getPosterHeight(Context context, int stripePosterStyle, int orientation, int gridSize) {
        final int screenWidth = LayoutUtils.getScreenWidth();
        int posterHeight;
        if (StripeStyle.isSuperhero(stripePosterStyle)) {
            // Superhero height depends only on screen width. Example: a phone 1080 wide gives 1080
            // * 9 / 16 = 607, and a tablet 2560 wide gives 2560 * 9 / 26 = 886.
            posterHeight = (int) (screenWidth * (LayoutUtils.isTablet() ? SUPERHERO_TABLET_HEIGHT_TO_WIDTH_COEFFICIENT : SUPERHERO_PHONE_HEIGHT_TO_WIDTH_COEFFICIENT));
        } else {
            final Resources res = context.getResources();
            final int numMoviesPerRow = getNumColumns(context, orientation, gridSize);
            final int rowWidth = screenWidth - (res.getDimensionPixelOffset(R.dimen.stripe_margin_left) + (res.getDimensionPixelOffset(R.dimen.stripe_items_offset) * numMoviesPerRow));
            // Dividing by slightly more than the column count leaves part of the next poster
            // showing at the row's edge. Example: screen 1080, margin 16, offset 8, 3 columns
            // gives rowWidth 1080 - (16 + 24) = 1040 and posterWidth 1040 / 3.15 = 330.
            final int posterWidth = (int) (rowWidth / (numMoviesPerRow * VISIBILITY_COEF));

            // Continuing the example: portrait gives 330 / (16 / 9) = 185, and landscape gives 330
            // * 13 / 9 = 476. Both are truncated.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                posterHeight = (int) (posterWidth / REGULAR_STRIPE_HORIZONTAL_WIDTH_TO_HEIGHT_COEFFICIENT); // 16:9
            } else {
                posterHeight = (int) (posterWidth * REGULAR_STRIPE_HEIGHT_TO_WIDTH_COEFFICIENT); // 9:13
            }
        }
        return posterHeight;
    }

    /**
     * Returns stripe height for the given parameters
     *
     * @param context context is used to access device dimensions
     * @param stripePosterStyle stripe poster style (StripeStyle.STYLE_* constants)
     * @param orientation screen orientation (Configuration.ORIENTATION_* constants)
     * @param gridSize grid size selected by user
     * @return Stripe height in px
     */
    public static int getStripeHeight(Context context, final int stripePosterStyle, int orientation, int gridSize) {
        // Stripe height can be calculated from the poster height
        final int posterHeight = getPosterHeight(context, stripePosterStyle, orientation, gridSize);
        int stripeHeight = posterHeight;

        // Make stripe higher to show poster subtitle, progressbar, etc.
        final Resources res = context.getResources();
        // A page ad replaces the poster height entirely. Superhero stripes keep the bare poster
        // height, and only other styles get extra text and progress space.
        if (StripeStyle.isPageAd(stripePosterStyle)) {
            stripeHeight = res.getDimensionPixelSize(R.dimen.pagead_item_height);
        } else if (!StripeStyle.isSuperhero(stripePosterStyle)) {
            // In case we have additional text under poster (not superhero)
            if (StripeStyle.shouldShowExpandedMetadata(stripePosterStyle)) {
                // The text size dimension serves as the height of one text row. Example: poster
                // 185, text size 14 and padding 8 give 185 + 70 + 8 = 263.
                stripeHeight += res.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 5; // Add 5 rows
                stripeHeight += res.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            } else if ((stripePosterStyle & 0x2000) == 0) { // subtitle is shown
                stripeHeight += res.getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 3; // Add 3 rows
                stripeHeight += res.getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
            }

            // This check is separate from the text branches, so the progress bar height stacks on
            // top of either text area.
            if ((stripePosterStyle & 0x4000) != 0) { // progressbar is shown
                stripeHeight += res.getDimensionPixelOffset(R.dimen.stripe_progress_bar_height);
            }
        }
        return stripeHeight;
    }

    /**
     * For stripes without posters returns the maximum number of title text lines.
     *
     * @param context context is used to access device dimensions
     * @param orientation screen orientation (Configuration.ORIENTATION_* constants)
     * @param gridSize grid size selected by user (32 large, 8 small, anything else medium)
     * @return Number of text lines in non-poster stripe
     */
    public static int getMaxLinesIfNoPoster(Context context, int orientation, int gridSize) {
        final Resources res = context.getResources();
        final int numRows;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (gridSize) {
                case 32:
                    numRows = res.getInteger(R.integer.text_max_lines_horizontal_large_no_poster);
                    break;
                default:
                    numRows = res.getInteger(R.integer.text_max_lines_horizontal_medium_no_poster);
                    break;
                case 8:
                    numRows = res.getInteger(R.integer.text_max_lines_horizontal_small_no_poster);
                    break;
            }
        } else {
            switch (gridSize) {
                case 32:
                    numRows = res.getInteger(R.integer.text_max_lines_vertical_large_no_poster);
                    break;
                default:
                    numRows = res.getInteger(R.integer.text_max_lines_vertical_medium_no_poster);
                    break;
                case 8:
                    numRows = res.getInteger(R.integer.text_max_lines_vertical_small_no_poster);
                    break;
            }
        }

        return numRows;
    }

    public static String replacePlaceholders(String url, Map<String, String> placeholders) {
        // An empty or null url, or a null map, is returned unchanged and the map is not touched.
        if (TextUtils.isEmpty(url) || placeholders == null) {
            return url;
        }

        // Keys are applied one at a time in the map's iteration order, so a value that contains
        // another key may or may not be replaced. A null key or value makes String.replace throw.
        for (Iterator<Map.Entry<String, String>> it = placeholders.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            url = url.replace(entry.getKey(), entry.getValue());
        }

        return url;
    }

    public static Drawable getLiveProgressColor(Context context) {
        int backgroundColor = context.getResources().getColor(R.color.progressbar_background_color);
        int progressColor = context.getResources().getColor(R.color.progressbar_color);
        int liveBarColor = context.getResources().getColor(R.color.progressbar_live_color);

        // A configured live color that differs from the normal progress color is used as is. Only
        // when they match is it lightened so live progress stays distinguishable.
        if (liveBarColor != progressColor)
            return createLiveProgressBarDrawable(liveBarColor, backgroundColor);

        float[] hsl = new float[3];
        ColorUtils.colorToHSL(liveBarColor, hsl);
        final float l = 1.0f;

        // Lightness rises by 0.2 and is capped at 1.0. Example: 0.5 becomes 0.7, while 0.9 becomes
        // 1.0, which is white.
        if ((hsl[2] + 0.2f) < l) {
            hsl[2] += 0.2f;
        } else {
            hsl[2] = l;
        }

        return createLiveProgressBarDrawable(ColorUtils.HSLToColor(hsl), backgroundColor);
    }

    private static Drawable createLiveProgressBarDrawable(int progressColor, int backgroundColor) {

        // Both states carry the same color, so the default color read below is always
        // progressColor.
        final int[][] states = new int[][] {
                new int[] {},
                new int[] {android.R.attr.state_selected},
        };
        final int[] colors = new int[] {
                progressColor,
                progressColor,
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(colorStateList.getDefaultColor());
        // Clipping horizontally from the start lets the drawable's level set the filled fraction.
        ClipDrawable progressDrawable = new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { backgroundDrawable, progressDrawable });
        // ProgressBar finds its layers by these ids, so both must stay set in this order.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        return layerDrawable;
    }

    /**
     * Keys are strings, so lookups must use string ids. The final field only fixes the reference,
     * and the map itself stays mutable.
     */
    public static final Map<String, Integer> AVATARS = new HashMap<String, Integer>(){{
        put("6", R.drawable.log_in_avatar_01);
        put("2", R.drawable.log_in_avatar_02);
        put("8", R.drawable.log_in_avatar_03);
        put("4", R.drawable.log_in_avatar_04);
    }};
}
