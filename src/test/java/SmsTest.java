/*
 * Tests SmsSender's send path against the messaging Connection in stubs, which refuses every send
 * unless deliver(true) was called. send builds a fresh AppContext, links its message builder back
 * to the sender, sets address and text, then starts the worker and joins it so the results are
 * final before any assert. The delivery flag is static, so it is reset after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SmsTest {
    private SmsSender send(String address) throws Exception {
        Phone.setUp();
        SmsSender sender = new SmsSender();
        sender.context = new AppContext();
        sender.context.messageBuilder.sender = sender;
        sender.address = address;
        sender.messageText = "PAY 10";
        sender.worker = new MrAn.WorkerThread(sender);
        sender.worker.start();
        sender.worker.join();
        return sender;
    }

    @AfterEach
    void unpaidAgain() {
        org.microemu.cldc.sms.Connection.deliver(false);
    }

    @Test
    void unpaidSendEndsWithTheSendErrorCode() throws Exception {
        SmsSender sender = send("sms://5550100");
        assertFalse(sender.success);
        // The refused send makes the Connection throw IOException, which ends with error code 9.
        assertEquals(9, sender.errorCode);
    }

    @Test
    void deliveredMessageCarriesTextAndAddress() throws Exception {
        org.microemu.cldc.sms.Connection.deliver(true);
        SmsSender sender = send("sms://5550100");
        assertTrue(sender.success);
        assertEquals(0, sender.errorCode);
        assertEquals("PAY 10", org.microemu.cldc.sms.Connection.deliveredText);
        assertEquals("sms://5550100", org.microemu.cldc.sms.Connection.deliveredAddress);
    }

    @Test
    void secondSendOpensAFreshConnection() throws Exception {
        org.microemu.cldc.sms.Connection.deliver(true);
        SmsSender sender = send("sms://5550100");
        sender.messageText = "PAY 20";
        // The Connection refuses to send once closed, so success here shows the second run opened
        // a new connection instead of reusing the first.
        sender.worker.start();
        sender.worker.join();
        assertEquals(0, sender.errorCode);
        assertTrue(sender.success);
        assertEquals("PAY 20", org.microemu.cldc.sms.Connection.deliveredText);
    }

    @Test
    void malformedAddressGivesTheOpenErrorCode() throws Exception {
        // The non-digit 'x' makes open throw IllegalArgumentException, which gives error code 1.
        SmsSender sender = send("sms://55x");
        assertFalse(sender.success);
        assertEquals(1, sender.errorCode);
    }
}
