package capturesample;

/**
 * A small program run with the probe's -javaagent by ProfilerDataTest: it calls a woven method
 * three times and one that calls another, says so, and runs until its input is closed, calling
 * {@link #pause} for each line it reads.
 */
public class ProfiledApp {
    public static void main(String[] args) throws Exception {
        Sample sample = new Sample();
        for (int i = 1; i <= 3; i++) {
            sample.twice(i);
        }
        sample.recover();
        System.out.println("ran");
        System.out.flush();
        // runs until the test closes the input
        for (int c; (c = System.in.read()) >= 0;) {
            if (c == '\n') {
                pause();
            }
        }
    }

    /** Woven in a layer of its own by ProfilerDataTest's points file. */
    public static void pause() throws InterruptedException {
        Thread.sleep(5);
    }
}
