package app.bridge;

import Y.v_2;

public final class Holder {
    public final v_2 state;

    public Holder(v_2 state) {
        this.state = state;
    }
}
