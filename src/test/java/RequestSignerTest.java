/*
 * Sets clientId, sessionId, counter and nonce, then checks buildQuery(5, "en") exactly: session as
 * 16 hex digits, counter and nonce as 8 each.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** buildQuery gives "<clientId>=<session><counter><nonce>&l=<language>&s=<checksum><hash^seed>". */
public class RequestSignerTest {

	@Test
	public void buildQuery() {
		RequestSigner.clientId = "GID=2";
		RequestSigner.sessionId = 0x0123456789abcdefL;
		RequestSigner.counter = 1;
		RequestSigner.nonce = 2;
		assertEquals("GID=2=0123456789abcdef0000000100000002&l=en&s=e5fc4fd4fc", RequestSigner.buildQuery(5, "en"));
	}
}
