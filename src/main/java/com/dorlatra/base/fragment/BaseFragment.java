/*
 * Inflates the subclass's layout, then, once the view exists, finds VB from the subclass's generic
 * superclass and calls VB's static bind(View) by reflection. After that it runs initView and then
 * initListeners. binding is usable only between onViewCreated and onDestroyView. A single optional
 * loading spinner is tracked in loadingView and added over the activity's content.
 */
package com.dorlatra.base.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.BarUtils;

import java.lang.reflect.ParameterizedType;

/**
 * A fragment with a view binding: it inflates getLayoutId(), binds it to VB (through VB's static
 * bind(View)), then runs initView() and initListeners().
 */
public abstract class BaseFragment<VB> extends Fragment {
    protected VB binding;
    private View loadingView;

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initListeners();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Reads the first type argument of the direct superclass. This works only when the
            // concrete class extends BaseFragment<SomeBinding> directly. A raw extends or a type
            // variable in that position makes one of the casts throw ClassCastException.
            Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // The target is null because bind is static. If bind itself throws, for example on a
            // missing view, invoke wraps the error in InvocationTargetException, which the catch
            // below turns into IllegalStateException.
            binding = (VB) type.getMethod("bind", View.class).invoke(null, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind " + getClass().getSimpleName(), e);
        }
        initView();
        initListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the old view hierarchy is not held after the view is destroyed. binding stays
        // null until the next onViewCreated.
        binding = null;
    }

    /** Keeps the view's content below the status bar. */
    protected void fitStatusBar(View view) {
        // Adds the status bar height to the existing top padding, so calling this twice on one
        // view adds it twice.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + BarUtils.getStatusBarHeight(), view.getPaddingRight(), view.getPaddingBottom());
    }

    protected void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    protected String getStringRes(int resId) {
        return getString(resId);
    }

    /** Shows a spinner over the activity until hideLoading(). */
    protected void showLoading(String message) {
        // Only one spinner at a time: a second call while one is shown keeps the first message.
        // Without an activity, nothing is shown.
        if (loadingView != null || getActivity() == null) {
            return;
        }
        ProgressBar progress = new ProgressBar(getActivity());
        progress.setContentDescription(message);
        loadingView = progress;
        ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(progress,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected void hideLoading() {
        // Removes the spinner from whatever parent holds it, and clears the reference even if it
        // was already detached, so the next showLoading can add a fresh one.
        if (loadingView != null && loadingView.getParent() != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        loadingView = null;
    }
}
