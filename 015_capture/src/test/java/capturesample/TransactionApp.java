package capturesample;

/**
 * A small program run with the probe's -javaagent against the probe aggregator by
 * ProbeAggregatorQueryTest: one transaction (checkout) that calls a method of its own (price); it
 * says so and runs until its input is closed.
 */
public class TransactionApp {
    public static void main(String[] args) throws Exception {
        new TransactionApp().checkout(3);
        System.out.println("ran");
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the test closes the input
        }
    }

    public int checkout(int items) throws InterruptedException {
        Thread.sleep(5);
        return items * price(items);
    }

    int price(int items) throws InterruptedException {
        Thread.sleep(5);
        return items + 1;
    }
}
