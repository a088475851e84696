package capturesample;

/**
 * The class woven by InstrumenterTest; it lies outside the probe's packages, which are never woven.
 */
public class Sample {
    public int twice(int n) throws InterruptedException {
        Thread.sleep(5);
        return 2 * n;
    }

    public void fail() {
        throw new IllegalStateException("failed");
    }

    public int recover() {
        try {
            fail();
            return 0;
        } catch (IllegalStateException e) {
            return 1;
        }
    }

    public int notSelected() {
        return 3;
    }
}
