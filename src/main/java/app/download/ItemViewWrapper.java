package app.download;

import Y.H_2;
import Y.t_2;

public final class ItemViewWrapper extends t_2 {
    public final H_2 wrapped;

    public ItemViewWrapper(ActionRunnable wrappedAdapter) {
        this.a = -1;
        // The argument must be an H_2; any other ActionRunnable throws ClassCastException here.
        this.wrapped = (H_2) wrappedAdapter;
    }
}
