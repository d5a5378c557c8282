/*
 * Runnable that shows one of two fixed toast messages through the shared AppUtils instance,
 * creating that instance if it is missing. Mode 0 shows one message. Modes 1, 2, 4 and 5 show the
 * same other message. Mode 3 and any other value do nothing.
 */
package app.bridge;

import app.support.AppUtils;

public final class ToastRunnable implements Runnable {
    /**
     * Fixed at construction, so every run of one instance repeats the same toast.
     */
    public final int mode;

    public ToastRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUtils util = AppUtils.instance;
                if (util == null) {
                    util = new AppUtils();
                    AppUtils.instance = util;
                }
                util.showToast("\uC6A9\uB7C9\uC774 \uBD80\uC871\uD569\uB2C8\uB2E4.");
                return;

            case 1:
                AppUtils util2 = AppUtils.instance;
                if (util2 == null) {
                    util2 = new AppUtils();
                    AppUtils.instance = util2;
                }
                // Modes 1, 2, 4 and 5 each hold an identical copy of this string, so changing that
                // message means editing all four branches.
                util2.showToast("\uB9CC\uB8CC\uB41C \uCF58\uD150\uCE20 \uC785\uB2C8\uB2E4.");
                return;

            case 2:
                AppUtils util3 = AppUtils.instance;
                if (util3 == null) {
                    util3 = new AppUtils();
                    AppUtils.instance = util3;
                }
                util3.showToast("\uB9CC\uB8CC\uB41C \uCF58\uD150\uCE20 \uC785\uB2C8\uB2E4.");
                return;

            case 3:
                // Mode 3 returns without creating AppUtils or showing anything.
                return;

            case 4:
                AppUtils util4 = AppUtils.instance;
                if (util4 == null) {
                    util4 = new AppUtils();
                    AppUtils.instance = util4;
                }
                util4.showToast("\uB9CC\uB8CC\uB41C \uCF58\uD150\uCE20 \uC785\uB2C8\uB2E4.");
                return;

            case 5:
                AppUtils util5 = AppUtils.instance;
                if (util5 == null) {
                    util5 = new AppUtils();
                    AppUtils.instance = util5;
                }
                util5.showToast("\uB9CC\uB8CC\uB41C \uCF58\uD150\uCE20 \uC785\uB2C8\uB2E4.");
                return;

            default:
                return;
        }
    }
}
