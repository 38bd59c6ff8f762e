package com.dam.indonesia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A match between two devices over Bluetooth. This device either connects to a paired device it
 * picks (and is player 1, who moves first) or waits for one to connect (and is player 2). The
 * two ends exchange "MOVING_PATH:state#path#player" and "CHAT-MSG:text" messages, one framed
 * string each.
 */
public class PlayBluetoothActivity extends Activity {

	private static final UUID SERVICE_UUID = UUID.fromString("0c7d6d2e-5a8b-4e3f-9f1a-6b2c8d4e7a91");
	private static final int REQUEST_ENABLE_BT = 1;

	/** The id of the player to move. */
	protected int turnStatus = 1;
	protected int MY_PLAYER_ID = 1;
	protected String connectedDeviceName = "";
	/** The last move received. */
	protected String mGameData = null;

	private MyApplication mMyApp;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private DataOutputStream mOutput;
	private SholoGutiBluetooth game;
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApp = (MyApplication) getApplicationContext();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available on this device", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (mBluetoothAdapter.isEnabled()) {
			showConnectPanel();
		} else {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				showConnectPanel();
			} else {
				Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyApp.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		if (this.equals(mMyApp.getCurrentActivity()))
			mMyApp.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		closeConnection();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (game != null) {
			game.onBackPressed();
			closeConnection();
			showConnectPanel();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lists the paired devices to connect to and waits for an incoming connection. The layout is
	 * set anew, because a game renumbers the board's cell views.
	 */
	private void showConnectPanel() {
		game = null;
		setContentView(R.layout.activity_play_bluetooth);
		devices = new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices) {
			names.add(device.getName());
		}
		ListView deviceList = (ListView) findViewById(R.id.deviceList);
		deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				connect(devices.get(position));
			}
		});
		setStatus("Pick a paired device, or wait for one to connect.");

		new Thread() {
			public void run() {
				try {
					mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name),
							SERVICE_UUID);
					BluetoothSocket socket = mServerSocket.accept();
					mServerSocket.close();
					connected(socket, 2, socket.getRemoteDevice().getName());
				} catch (IOException e) {
				}
			}
		}.start();
	}

	private void setStatus(String status) {
		((TextView) findViewById(R.id.bluetoothStatus)).setText(status);
	}

	private void connect(final BluetoothDevice device) {
		setStatus("Connecting to " + device.getName() + " ...");
		new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
					socket.connect();
					if (mServerSocket != null)
						mServerSocket.close();
					connected(socket, 1, device.getName());
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							setStatus("Unable to connect to " + device.getName());
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Runs on the connecting thread: opens the game on the UI thread, then reads the peer's
	 * messages until the link closes.
	 */
	private void connected(final BluetoothSocket socket, final int myPlayerId, final String name) throws IOException {
		mSocket = socket;
		mOutput = new DataOutputStream(socket.getOutputStream());
		DataInputStream input = new DataInputStream(socket.getInputStream());
		runOnUiThread(new Runnable() {
			public void run() {
				startGame(myPlayerId, name);
			}
		});
		try {
			while (true) {
				final String message = input.readUTF();
				runOnUiThread(new Runnable() {
					public void run() {
						messageReceived(message);
					}
				});
			}
		} catch (IOException e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(PlayBluetoothActivity.this, "Bluetooth connection closed", Toast.LENGTH_SHORT).show();
					// The peer left during the match; a link this side closed is no longer mSocket.
					if (mSocket == socket) {
						onBackPressed();
					}
				}
			});
		}
	}

	private void startGame(int myPlayerId, String deviceName) {
		MY_PLAYER_ID = myPlayerId;
		turnStatus = 1;
		connectedDeviceName = deviceName;
		mGameData = null;
		findViewById(R.id.connect_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.gameplay_layout).setVisibility(View.VISIBLE);
		game = new SholoGutiBluetooth(this, null);
		game.startGame();
		game.initChatDialog();
	}

	private void messageReceived(String message) {
		if (game == null) {
			return;
		}
		if (message.startsWith("MOVING_PATH:")) {
			mGameData = message;
			turnStatus = MY_PLAYER_ID;
			game.updateBoard();
		} else if (message.startsWith("CHAT-MSG:")) {
			game.messageReceived(message.substring("CHAT-MSG:".length()));
		}
	}

	/**
	 * Sends one message to the peer. A move that was sent hands the turn over once the move being
	 * played here has been started.
	 */
	public void sendMessage(String message) {
		try {
			mOutput.writeUTF(message);
			mOutput.flush();
		} catch (Exception e) {
			Toast.makeText(this, "Not connected", Toast.LENGTH_SHORT).show();
			return;
		}
		if (message.startsWith("MOVING_PATH:")) {
			turnStatus = (MY_PLAYER_ID == 1) ? 2 : 1;
			mHandler.post(new Runnable() {
				public void run() {
					if (game != null)
						game.changePlayer();
				}
			});
		}
	}

	/** The winner ends the match. */
	protected void completeMatch(boolean isWon) {
		finishMatch(isWon);
	}

	/** Ends the match and goes back to the connect panel. */
	protected void finishMatch(boolean isWon) {
		Toast.makeText(this, isWon ? "You won against " + connectedDeviceName : "You lost against " + connectedDeviceName,
				Toast.LENGTH_LONG).show();
		// The panel is already back when the peer left first.
		if (game != null) {
			closeConnection();
			showConnectPanel();
		}
	}

	private void closeConnection() {
		try {
			if (mServerSocket != null)
				mServerSocket.close();
		} catch (IOException e) {
		}
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
		}
		mSocket = null;
		mOutput = null;
	}
}
