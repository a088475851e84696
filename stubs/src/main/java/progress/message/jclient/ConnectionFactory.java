package progress.message.jclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Stand-in for the SonicMQ JMS client (progress.message.jclient), which no public registry serves.
 * It reaches the broker named by its URL ("tcp://host:port" or "host:port") but carries no SonicMQ
 * wire protocol, so every connection attempt ends in a JMSException telling why: the broker is
 * unreachable, or the client library is not present.
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory {

    private static final int DEFAULT_PORT = 2506;

    protected final String brokerURL;

    public ConnectionFactory(String brokerURL) {
        this.brokerURL = brokerURL;
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    public Connection createConnection(String username, String password) throws JMSException {
        throw refuse();
    }

    /**
     * Probes the broker and returns the exception that ends the connection attempt.
     */
    protected JMSException refuse() {
        JMSException failure;
        try {
            URI uri = URI.create(brokerURL.contains("://") ? brokerURL : "tcp://" + brokerURL);
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort()), 10000);
            } finally {
                socket.close();
            }
            failure = new JMSException("Broker " + brokerURL + " answers, but the SonicMQ client library is not installed");
        } catch (IOException e) {
            failure = new JMSException("Cannot reach broker " + brokerURL + ": " + e);
            failure.setLinkedException(e);
        } catch (IllegalArgumentException e) {
            failure = new JMSException("Bad broker URL " + brokerURL + ": " + e.getMessage());
            failure.setLinkedException(e);
        }
        return failure;
    }
}
