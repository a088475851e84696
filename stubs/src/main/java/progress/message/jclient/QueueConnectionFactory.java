package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * Stand-in for the SonicMQ JMS client (progress.message.jclient), which no public registry serves:
 * the queue flavour of ConnectionFactory, with the same outcome.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory {

    public QueueConnectionFactory(String brokerURL) {
        super(brokerURL);
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(null, null);
    }

    public QueueConnection createQueueConnection(String username, String password) throws JMSException {
        throw refuse();
    }
}
