package capturesample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * A small program run with the probe's -javaagent by ProfilerDataTest: it calls a woven method
 * three times and one that calls another, runs SQL through a JDBC driver, says so, and runs until
 * its input is closed, calling {@link #pause} for each line it reads.
 */
public class ProfiledApp {
    public static final String CREATE = "CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))";
    public static final String INSERT = "INSERT INTO ITEM VALUES(?, ?)";

    public static void main(String[] args) throws Exception {
        Sample sample = new Sample();
        for (int i = 1; i <= 3; i++) {
            sample.twice(i);
        }
        sample.recover();
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:profiled");
        connection.createStatement().execute(CREATE);
        PreparedStatement insert = connection.prepareStatement(INSERT);
        for (int i = 1; i <= 3; i++) {
            insert.setInt(1, i);
            insert.setString(2, "item " + i);
            insert.executeUpdate();
        }
        System.out.println("ran");
        System.out.flush();
        // runs until the test closes the input
        for (int c; (c = System.in.read()) >= 0;) {
            if (c == '\n') {
                pause();
            }
        }
    }

    /** Woven in a layer of its own by ProfilerDataTest's points file, as is {@link #nap}, which it calls. */
    public static void pause() throws InterruptedException {
        Thread.sleep(5);
        nap();
    }

    static void nap() throws InterruptedException {
        Thread.sleep(5);
    }
}
