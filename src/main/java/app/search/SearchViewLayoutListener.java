/*
 * Layout-change listener whose kind selects its behaviour. For kinds other than 0 it treats target
 * as a SearchView and, after each layout, sets the offset and width of its text field's suggestion
 * drop-down so it lines up with the search edit frame. It accounts for the drop-down background's
 * padding, the search plate's left padding, layout direction and an icon inset.
 */
package app.search;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.R;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ViewUtils;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class SearchViewLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public SearchViewLayoutListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                ((BottomAppBar.Behavior) this.target).getClass();
                throw null;
            default:
                // Aligns the suggestion drop-down with the search view's anchor
                SearchView searchView = (SearchView) this.target;
                View anchor = searchView.findViewById(R.id.search_edit_frame);
                // Nothing is changed until the anchor is wider than 1 pixel, so a not yet laid out
                // frame leaves the drop-down as it was.
                if (anchor.getWidth() > 1) {
                    Resources resources = searchView.getContext().getResources();
                    int paddingLeft = searchView.findViewById(R.id.search_plate).getPaddingLeft();
                    Rect rect = new Rect();
                    boolean isRtl = ViewUtils.isLayoutRtl(searchView);
                    // The extra inset applies only when iconified by default and then sums two
                    // dimension resources; otherwise it is 0.
                    int iconInset = !searchView.isIconfiedByDefault() ? 0 : resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) + resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
                    AutoCompleteTextView autoCompleteTextView = searchView.findViewById(R.id.search_src_text);
                    autoCompleteTextView.getDropDownBackground().getPadding(rect);
                    // For example, with left-to-right layout, plate padding 16, background left
                    // padding 8 and no inset, the offset is 16 - (8 + 0) = 8; with right-to-left
                    // layout it is -8.
                    autoCompleteTextView.setDropDownHorizontalOffset(isRtl ? -rect.left : paddingLeft - (rect.left + iconInset));
                    // With anchor width 300, background padding 8 on each side, no inset and plate
                    // padding 16, the width is 300 + 8 + 8 + 0 - 16 = 300.
                    autoCompleteTextView.setDropDownWidth((anchor.getWidth() + rect.left) + rect.right + iconInset - paddingLeft);
                    return;
                }
                return;
        }
    }
}
