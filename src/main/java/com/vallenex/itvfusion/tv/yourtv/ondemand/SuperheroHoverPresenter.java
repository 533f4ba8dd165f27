/*
 * A leanback PresenterSelector that hands every item the same Presenter, which draws one
 * "superhero" card for the hovered item of the current stripe. setStripe has to be called with a
 * non-null stripe before any bind. bind subscribes the view holder's callback to that stripe's
 * paging promise. When items arrive, onItemsArrival finds the bound item, records its index for
 * the dots pager and fills the title, description and gradient according to the stripe's style.
 * Unbind drops the subscription. The inner classes read the outer managers, fragile and stripe
 * fields directly.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.PresenterSelector;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.RecyclerDotsView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SuperheroHoverPresenter extends PresenterSelector {
    private static final String TAG = "SuperheroHoverPresenter";
    /**
     * One presenter instance is shared by all items, and getPresenter ignores its argument.
     */
    private Presenter presenter = new Presenter();
    private final ManagerHolder managers;
    /**
     * Passed to each view holder's UICallback when it is constructed.
     */
    private final Promise.Fragile fragile;
    /**
     * Read on every bind, so a new value only takes effect at a holder's next bind.
     */
    private Stripe stripe;

    public class Presenter extends androidx.leanback.widget.Presenter {
       /**
        * Holds the most recently created view holder, and each onCreateViewHolder call replaces
        * it.
        */
       private RecyclerDotsVH currentRecyclerDotsVH;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.superhero_item, parent, false);
            // The cast assumes the parent produces MarginLayoutParams for the inflated view.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.topMargin = view.getResources().getDimensionPixelOffset(R.dimen.superhero_hovercard_top_margin);
            return currentRecyclerDotsVH = new RecyclerDotsVH(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ItvLog.d(TAG, String.format(Locale.ROOT, "onBindViewHolder: (item: %s) (view: %s)", item, viewHolder.view));
            ((RecyclerDotsVH)viewHolder).bind(item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            // Unsubscribing also clears currentStripe, so the next bind subscribes again even for
            // the same item.
            ItvLog.d(TAG, "onUnbindViewHolder: " + viewHolder);
            ((RecyclerDotsVH)viewHolder).unsubscribe();
        }

        public RecyclerDotsVH getRecyclerDotsVH() {
            return currentRecyclerDotsVH;
        }
    }

    public class RecyclerDotsVH extends androidx.leanback.widget.Presenter.ViewHolder {
        /**
         * Stays -1 until an arrival finds the bound item. The pager reports this one index as both
         * the first and the last visible position.
         */
        private int visibleIndex = -1;
        public RecyclerDotsView recyclerDotsView;
        /**
         * Starts as an empty list so the same-stripe branch of bind never sees null.
         */
        private List<?> stripeChildren = Collections.emptyList();
        private View viewBackgroundGradient;
        private Stripe currentStripe;
        /**
         * Page count for the dots, capped at the stripe's maxItems.
         */
        private int currentStripeSize;
        private TextView title;
        private TextView description;
        /**
         * Compared by reference in bind, but looked up with equals through indexOf in
         * onItemsArrival.
         */
        private Object lastHitItem;

        /**
         * Errors are only logged, so the card keeps whatever it showed before.
         */
        private Promise.UICallback<List<?>> mCallback = new Promise.UICallback<List<?>>(fragile) {
            @Override
            protected void onArrival(List<?> arrivals) {
                onItemsArrival(arrivals);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Error getting current stripe:", e);
            }
        };

        private RecyclerDotsVH(View view) {
            super(view);
            title = view.findViewById(R.id.superhero_item_title);
            description = view.findViewById(R.id.superhero_item_description);
            recyclerDotsView = view.findViewById(R.id.recycler_dots_view);
            viewBackgroundGradient = view.findViewById(R.id.view_background_gradient);
            recyclerDotsView.setPager(new RecyclerDotsView.Pager() {
                @Override
                public int getItemCount() {
                    return currentStripeSize;
                }

                @Override
                public int findFirstVisibleItemPosition() {
                    return visibleIndex;
                }

                @Override
                public int findLastVisibleItemPosition() {
                    return visibleIndex;
                }
            });
        }

        private void onItemsArrival(List<?> items) {
            // For example, 30 arrived items with maxItems 10 give a dot count of 10, while the
            // whole list is still kept for lookups.
            currentStripeSize = Math.min(items.size(), currentStripe.maxItems);
            stripeChildren = items;
            // If the item is not found (-1), visibleIndex and the texts stay as they were and only
            // the stripe is logged.
            int itemAt = items.indexOf(lastHitItem);

            if (itemAt >= 0) {
                setVisibleIndex(itemAt);
            } else {
                ItvLog.d(TAG, String.format(Locale.ROOT, "currentStripe: (title: %s) (size: %d) ", currentStripe.getTitle(), currentStripeSize));
            }
        }

        private void setVisibleIndex(int index) {
            visibleIndex = index;
            // Every child of the stripe is expected to be a CommonInfo.
            presentItem((CommonInfo) stripeChildren.get(index));
        }

        private void presentItem(CommonInfo item) {
            DetailedInfoProvider infoProvider = managers.sessionData.getInfoProvider();
            // Either style flag shows the title. Otherwise INVISIBLE hides it but keeps its layout
            // space.
            if(currentStripe.style.isContentTitleVisible() || currentStripe.style.isContentTitleVisibleOnFocus()) {
                title.setVisibility(View.VISIBLE);
                title.setText(infoProvider.getTitleAndYear(item));
            } else {
                title.setVisibility(View.INVISIBLE);
            }

            if(currentStripe.style.isMetadataVisible() || currentStripe.style.isMetadataVisibleOnFocus()) {
                description.setVisibility(View.VISIBLE);
                description.setText(item.getDescription());
            } else {
                description.setVisibility(View.INVISIBLE);
            }

            // When both texts are hidden, a soft gradient with a fixed height is used; otherwise
            // the full gradient fills the parent.
            if(title.getVisibility() == View.INVISIBLE && description.getVisibility() == View.INVISIBLE) {
                viewBackgroundGradient.setBackground(ResourcesCompat.getDrawable(viewBackgroundGradient.getResources(), R.drawable.vertical_gradient_soft, null));
                viewBackgroundGradient.getLayoutParams().height =
                        (int) viewBackgroundGradient.getResources().getDimension(R.dimen.superhero_no_metadata_shadow_height);
            } else {
                viewBackgroundGradient.setBackground(ResourcesCompat.getDrawable(viewBackgroundGradient.getResources(), R.drawable.vertical_gradient, null));
                viewBackgroundGradient.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Redraws the dots so they pick up the new visibleIndex.
            recyclerDotsView.invalidate();
        }

        private void bind(Object item) {
            // Reference comparison, so binding the same item again does nothing, unless an unbind
            // dropped the stripe's subscription meanwhile.
            if(lastHitItem != item || currentStripe == null) {
                lastHitItem = item;
                // The stripe is still subscribed, so the cached children are reused and nothing is
                // subscribed again. A fresh holder, or one after unbind, has a null currentStripe
                // and takes the else branch.
                if(currentStripe == stripe) {
                    onItemsArrival(stripeChildren);
                } else {
                    // Drops the old stripe's subscription first so its arrivals no longer reach
                    // this holder.
                    unsubscribe();
                    currentStripe = stripe;
                    // Items come back later through mCallback, which calls onItemsArrival.
                    currentStripe.getPagingPromise().subscribe(mCallback);
                }
            }
        }

        private void unsubscribe() {
            // The null check makes repeated calls do nothing.
            if(currentStripe != null) {
                currentStripe.getPagingPromise().unsubscribe(mCallback);
                currentStripe = null;
            }
        }
    }

    SuperheroHoverPresenter(ManagerHolder managers, Promise.Fragile fragile) {
        this.managers = managers;
        this.fragile = fragile;
    }

    @Override
    public androidx.leanback.widget.Presenter getPresenter(Object item) {
        return presenter;
    }

    /**
     * Holders that are already bound keep their old subscription until their next bind.
     */
    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }
}
