/*
 * Serves one connected client with two threads. One reads requests and passes each to the server.
 * The other takes outgoing messages from a queue and writes them to the socket. init must run
 * before start, because both loops use the reader and writer it creates. sendMessage may be called
 * from any thread. When reading ends, the proxy removes itself from the server and calls destroy,
 * which interrupts the sending thread.
 */
package jp.quadevex.chaplet.core.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import jp.quadevex.chaplet.NetUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サーバ側のクライアントスティックです。<br>
 * 
 */
public class ClientProxy {
	private ChatServer server;

	private Socket socket;

	/**
	 * Holds String[] messages in the order they were sent. It is guarded by this object's monitor,
	 * which also carries the wait and notify between sendMessage and messageLoop.
	 */
	private LinkedList messageQueue = new LinkedList();

	private BufferedWriter writer;

	private BufferedReader reader;

	private String name;

	private Log log = LogFactory.getLog(getClass());

	private Thread mainThread;

	public ClientProxy() {
	}

	public void init(ChatServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		writer = NetUtil.getWriter(socket);
		reader = NetUtil.getReader(socket);
	}

	public void start() {
		mainThread = new Thread(new Runnable() {
			public void run() {
				messageLoop();
			}
		}, "server-messageLoop");
		Thread recieveThread = new Thread(new Runnable() {
			public void run() {
				recieveLoop();
			}
		}, "server-recieveLoop");
		mainThread.start();
		recieveThread.start();
	}



	public void sendDisconnect() {
		sendMessage(new String[] { "disconnect" });
	}



	public synchronized void destroy() throws IOException {
		try {
			socket.shutdownInput();
			socket.shutdownOutput();
			reader.read();
			reader.close();
			writer.close();
		} catch (IOException e) {
			throw e;
		} finally {
			// 切断で例外が出ても、送信スレッドは待機から起こして終わらせる
			mainThread.interrupt();
			socket.close();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Appending and notifying under the same lock wakes messageLoop when it is waiting on an empty
	 * queue.
	 */
	public synchronized void sendMessage(String[] message) {
		messageQueue.addLast(message);
		notifyAll();
	}

	private void recieveLoop() {
		try {
			while (true) {
				String[] line = NetUtil.getRequest(reader);
				if (line == null || line.length == 0) {
					break;
				}

				server.execute(this, line);
			}
		} catch (Exception e) {
			// A SocketException with the message "socket closed" or "Connection reset" counts as a
			// normal end of the connection and is not logged; every other exception is logged.
			if (!(e instanceof SocketException)
					|| (!e.getMessage().equals("socket closed") && !e
							.getMessage().equals("Connection reset"))) {
				log.error("recieveLoop", e);
			}
		}

		// Runs whether the loop ended on an empty request or on an exception, so the server drops
		// this proxy before its socket is torn down.
		server.removeProxy(this);

		try {
			destroy();
		} catch (IOException e1) {
			if (!e1.getMessage().equals("Socket is closed")) {
				log.error("recieveLoop", e1);
			}
		}
	}

	private void messageLoop() {
		while (true) {
			String[] request = null;
			synchronized (this) {
				while (messageQueue.size() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}

				// 割り込まれた時点でキューが空なら終了
				if (messageQueue.size() == 0) {
					return;
				}

				request = (String[]) messageQueue.removeFirst();
				notifyAll();
			}

			try {
				// Each element goes through NetUtil.writeLine, and a line holding a single '.'
				// ends the message.
				for (int i = 0; i < request.length; i++) {
					NetUtil.writeLine(writer, request[i]);
				}
				writer.write('.');
				writer.newLine();
				writer.flush();
			} catch (Exception e) {
				// A write failure removes the proxy from the server and ends only this sending
				// thread.
				log.error(request[0], e);
				server.removeProxy(this);
				break;
			}
		}
	}
}
