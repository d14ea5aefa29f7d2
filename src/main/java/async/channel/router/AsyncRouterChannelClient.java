package async.channel.router;

import async.AsyncStatus;
import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.AsyncWriteOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;

import org.w3c.dom.Element;

/**
 * Connects through the sub-client, then sends the configured token as the first 64 bytes on the
 * new connection before reporting success.
 */
public class AsyncRouterChannelClient extends AsyncSubChannelClient {

	private String token;

	@Override
	public AsyncConnectOp connect(final Runnable callback, final String target) {
		return new ConnectOp(callback, target);
	}

	@Override
	public void initialize(final Element settingsElmt, final Map<String, Object> resources) throws XMLConfigurationException {
		//call initialize of SubClient Class
		super.initialize(settingsElmt, resources);
		
		//retrieve the token from the configuration
		token = XMLConfigurationUtils.getUniqueElementText(settingsElmt, "token");
	}

	@Override
	public String toString() {
		return subClient+(address!=null?":"+address:"")+" -> Router";
	}

	/**
	 * Completes with the sub-connect's negative status, with ERROR on encoding or size failure, or
	 * with OK once the token is written.
	 */
	private final class ConnectOp extends AsyncConnectOp {

		private AsyncConnectOp subConnectOp;
		private AsyncWriteOp writeOp;

		ConnectOp(final Runnable callback, final String target) {
			super(callback);
			
			subConnectOp = subClient.connect(new Runnable() {
				
				public void run() {
					onConnectComplete();									
				}
			}, target);
			
			writeOp = null;
		}

		@Override
		public Executor executor() {
			return subConnectOp.executor();
		}

		@Override
		public void start() {
			subConnectOp.start();
		}

		@Override
		public void cancel() {
			subConnectOp.cancel();
			// writeOp is non-null only while the token write is pending, so a write is cancelled
			// only if one is under way.
			if (writeOp != null) {
				writeOp.cancel();
			}
		}

		//connect operation is complete 
		// -> send the token over the new connection
		private final void onConnectComplete() {
			
			//connection failed
			if (subConnectOp.status() < 0) {
				complete(subConnectOp.status());
				return;
			}
			
			//encode the token
			byte[] tokenValueInBytes = null;
			
			try {
				tokenValueInBytes = token.getBytes("UTF-8");
			}
			catch (final UnsupportedEncodingException e) {
				//complete abnormally if unsupported encoding
				complete(AsyncStatus.ERROR);
				return;
			}
			//token must fit into 64 bytes
			//returns error if token is too large
			if (tokenValueInBytes.length > 64) {
				closeSubConnection();
				complete(AsyncStatus.ERROR);
				return;
			}
			//pad the token with zero bytes to 64 bytes
			final byte[] paddedTokenBytes = Arrays.copyOf(tokenValueInBytes, 64);
			
			final ByteBuffer tokenWriteBuffer = ByteBuffer.wrap(paddedTokenBytes);	 
						
			//start write operation and set returned operation value to writeOp
			writeOp = subConnectOp.result().output().write(new Runnable() {
				
				public void run() {
					onWriteComplete();
				}
			}, tokenWriteBuffer);									
			
			writeOp.start();									
		}

		//called when the token write has finished (with or without error or cancelled)
		private final void onWriteComplete() {
			//writing the token was not successful
			if (writeOp.status() < 0) {
				closeSubConnection();
				complete(writeOp.status());
				return;
			}
			
			// Cleared so that a later cancel does not reach the finished write.
			writeOp = null;
			//the sub-channel's connection becomes this operation's result
			connected = subConnectOp.result();
			 
			//complete successfully
			complete(AsyncStatus.OK);
		}

		//closes the sub-channel's connection, which is not handed on when the op fails
		private final void closeSubConnection() {
			try {
				subConnectOp.result().close();
			}
			catch (final IOException e) {
			}
		}
	}
}
