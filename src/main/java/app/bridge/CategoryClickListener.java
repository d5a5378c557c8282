package app.bridge;

import android.view.View;
import android.widget.TextView;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.R;

/**
 * The category buttons of the list screen (전체 영화 드라마 동영상 애니 유아 기타). The clicked one
 * takes the selected colour, the list shows that category.
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public CategoryClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        TextView[] buttons = {activity.btnCataAll, activity.btnCataMovie, activity.btnCataDrama,
                activity.btnCataVideo, activity.btnCataAni, activity.btnCataKid, activity.btnCataEtc};
        String[] categories = {"전체", "영화", "드라마", "동영상", "애니", "유아", "기타"};
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == view) {
                activity.m_adapter.category = categories[i];
                buttons[i].setTextColor(activity.getColor(R.color.category_selected));
            } else {
                buttons[i].setTextColor(activity.getColor(R.color.category_unselected));
            }
        }
        activity.m_adapter.refresh();
    }
}
