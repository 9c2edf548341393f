/*
 * Walks a view tree depth-first and gathers the non-empty texts of shown TextViews, a parent
 * before its children and the children in index order.
 */
package cn.dorlatra.im.run;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Collects the texts of the shown TextViews of a view tree, in drawing order. */
public final class ViewTexts {
    private ViewTexts() {
    }

    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown also checks every ancestor, so returning here skips the whole hidden subtree.
        if (!v.isShown()) {
            return;
        }
        // The check also matches TextView subclasses such as EditText and Button, and a view's own
        // text is added before any of its children's.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
