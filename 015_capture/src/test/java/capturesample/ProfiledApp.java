package capturesample;

/**
 * A small program run with the probe's -javaagent by ProfilerDataTest: it calls a woven method
 * three times, says so, and runs until its input is closed.
 */
public class ProfiledApp {
    public static void main(String[] args) throws Exception {
        Sample sample = new Sample();
        for (int i = 1; i <= 3; i++) {
            sample.twice(i);
        }
        System.out.println("ran");
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the test closes the input
        }
    }
}
