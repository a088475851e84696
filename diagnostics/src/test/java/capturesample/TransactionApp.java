package capturesample;

/**
 * A small program run with the probe's -javaagent against the probe aggregator by
 * ProbeAggregatorQueryTest: two requests of one transaction (checkout) that calls a method of its
 * own (price), the second failing in price; it says so and runs until its input is closed.
 */
public class TransactionApp {
    public static void main(String[] args) throws Exception {
        new TransactionApp().checkout(3);
        try {
            new TransactionApp().checkout(0);
        } catch (IllegalArgumentException e) {
            // the failed request
        }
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
        if (items == 0) {
            throw new IllegalArgumentException("no items");
        }
        return items + 1;
    }
}
