// Written by hand in the shape view binding generates from layout/fragment_conversation.xml.
package cn.dorlatra.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.dorlatra.im.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/**
 * Holds direct references to the views of the conversation fragment layout, so callers skip
 * repeated findViewById lookups. The constructor is private, so instances come only from bind,
 * either directly or through inflate.
 */
public final class FragmentConversationBinding {

    /**
     * The top-level view of the layout, returned by getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * The same object as rootView, because bind casts the root view itself instead of looking up a
     * child by id.
     */
    @NonNull
    public final FrameLayout conversationRoot;

    @NonNull
    public final ImageView fragmentConversationAddIv;

    @NonNull
    public final ImageView fragmentConversationAvatar;

    @NonNull
    public final TextView fragmentConversationNameTv;

    @NonNull
    public final RecyclerView fragmentConversationRv;

    @NonNull
    public final ImageView fragmentConversationScrollTopIv;

    @NonNull
    public final ImageView fragmentConversationSearchIv;

    @NonNull
    public final LinearLayout llLoading;

    @NonNull
    public final SmartRefreshLayout srl;

    @NonNull
    public final TextView tvLoadingFirst;

    @NonNull
    public final View vPointLoading;

    private FragmentConversationBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout conversationRoot,
                                        @NonNull ImageView fragmentConversationAddIv,
                                        @NonNull ImageView fragmentConversationAvatar,
                                        @NonNull TextView fragmentConversationNameTv,
                                        @NonNull RecyclerView fragmentConversationRv,
                                        @NonNull ImageView fragmentConversationScrollTopIv,
                                        @NonNull ImageView fragmentConversationSearchIv,
                                        @NonNull LinearLayout llLoading, @NonNull SmartRefreshLayout srl,
                                        @NonNull TextView tvLoadingFirst, @NonNull View vPointLoading) {
        this.rootView = rootView;
        this.conversationRoot = conversationRoot;
        this.fragmentConversationAddIv = fragmentConversationAddIv;
        this.fragmentConversationAvatar = fragmentConversationAvatar;
        this.fragmentConversationNameTv = fragmentConversationNameTv;
        this.fragmentConversationRv = fragmentConversationRv;
        this.fragmentConversationScrollTopIv = fragmentConversationScrollTopIv;
        this.fragmentConversationSearchIv = fragmentConversationSearchIv;
        this.llLoading = llLoading;
        this.srl = srl;
        this.tvLoadingFirst = tvLoadingFirst;
        this.vPointLoading = vPointLoading;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and without attaching, so layout params that a parent would supply
     * are not applied to the root.
     */
    @NonNull
    public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Always inflates unattached and adds the view afterwards. That way root is the layout's
        // own root: inflating with attach set returns the parent instead. parent must be non-null
        // when attachToParent is true, or the addView call fails.
        View root = inflater.inflate(R.layout.fragment_conversation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentConversationBinding bind(@NonNull View rootView) {
        // Holds the id of the most recent lookup, so that after a break it names exactly the view
        // that was missing.
        int id;
        // Any failed lookup leaves this block early to reach the throw below, and completing every
        // lookup returns from inside it. For example, if the refresh layout is absent, id was last
        // set to R.id.srl, so the message names srl and no later lookups run.
        missingId:
        {
            // Throws ClassCastException if the layout's root is not a FrameLayout.
            FrameLayout conversationRoot = (FrameLayout) rootView;

            id = R.id.fragment_conversation_add_iv;
            ImageView fragmentConversationAddIv = rootView.findViewById(id);
            if (fragmentConversationAddIv == null) {
                break missingId;
            }

            id = R.id.fragment_conversation_avatar;
            ImageView fragmentConversationAvatar = rootView.findViewById(id);
            if (fragmentConversationAvatar == null) {
                break missingId;
            }

            id = R.id.fragment_conversation_name_tv;
            TextView fragmentConversationNameTv = rootView.findViewById(id);
            if (fragmentConversationNameTv == null) {
                break missingId;
            }

            id = R.id.fragment_conversation_rv;
            RecyclerView fragmentConversationRv = rootView.findViewById(id);
            if (fragmentConversationRv == null) {
                break missingId;
            }

            id = R.id.fragment_conversation_scroll_top_iv;
            ImageView fragmentConversationScrollTopIv = rootView.findViewById(id);
            if (fragmentConversationScrollTopIv == null) {
                break missingId;
            }

            id = R.id.fragment_conversation_search_iv;
            ImageView fragmentConversationSearchIv = rootView.findViewById(id);
            if (fragmentConversationSearchIv == null) {
                break missingId;
            }

            id = R.id.ll_loading;
            LinearLayout llLoading = rootView.findViewById(id);
            if (llLoading == null) {
                break missingId;
            }

            id = R.id.srl;
            SmartRefreshLayout srl = rootView.findViewById(id);
            if (srl == null) {
                break missingId;
            }

            id = R.id.tv_loading_first;
            TextView tvLoadingFirst = rootView.findViewById(id);
            if (tvLoadingFirst == null) {
                break missingId;
            }

            id = R.id.v_point_loading;
            View vPointLoading = rootView.findViewById(id);
            if (vPointLoading == null) {
                break missingId;
            }

            // Reached only when all ten lookups found a view, so no field of the binding is ever
            // null.
            return new FragmentConversationBinding((FrameLayout) rootView, conversationRoot, fragmentConversationAddIv,
                    fragmentConversationAvatar, fragmentConversationNameTv, fragmentConversationRv,
                    fragmentConversationScrollTopIv, fragmentConversationSearchIv, llLoading, srl, tvLoadingFirst,
                    vPointLoading);
        }
        // Turns the numeric id into its full resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing here, rather than returning a partly filled binding, keeps the @NonNull promise
        // on every field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
