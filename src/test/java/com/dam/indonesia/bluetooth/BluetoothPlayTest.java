/*
 * Plays Bluetooth matches end to end on Robolectric's Bluetooth shadows, with the test acting as
 * the other device. The app writes each message with writeUTF to the socket, and the test reads it
 * through sink; the test writes with feeder, and the app reads it. Both sides therefore exchange
 * the same length-prefixed strings. A move travels as MOVING_PATH: followed by a board state, '#',
 * a path of cells, '#' and the mover's player id; chat travels as CHAT-MSG:. The tests reach the
 * activity's private game and server socket through reflection, and a cell's owner is the view id
 * of its piece.
 */
package com.dam.indonesia.bluetooth;

import static com.dam.indonesia.Testing.idle;
import static com.dam.indonesia.Testing.move;
import static com.dam.indonesia.Testing.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorex.customdialogs.MessageDialog;
import com.alrorex.helper.Config;
import com.dam.indonesia.MainActivity;
import com.dam.indonesia.R;
import com.dam.indonesia.offline.AI;
import com.dam.indonesia.online.GameBoard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth play: this test plays the other device through the RFCOMM socket's streams. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPlayTest {

    /**
     * The AI's initial board string, sent as the state part of every move the test plays for the
     * peer.
     */
    private static final String STATE = new AI().INIT_STATE;
    private BluetoothDevice peer;
    private PlayBluetoothActivity bt;
    /**
     * Reads what the app writes to the peer; null until link() runs.
     */
    private DataInputStream sink;
    /**
     * Writes what the app reads from the peer; closeLink() takes null to mean there is no link to
     * close.
     */
    private DataOutputStream feeder;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer");
    }

    /**
     * Waits for the app to report the closed connection, so the closing is handled before the next
     * test starts.
     */
    @After
    public void closeLink() throws IOException {
        if (feeder != null) {
            feeder.close(); // ends the app's reading thread
            waitFor(() -> "Bluetooth connection closed".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void playsAMatchWithAPairedDevice() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(peer));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnBluetooth).performClick();
        bt = Robolectric.buildActivity(PlayBluetoothActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ListView list = bt.findViewById(R.id.deviceList);
        assertEquals("Peer", list.getAdapter().getItem(0));
        // Choosing the paired device opens a match in which this side moves first, as player 1.
        list.performItemClick(null, 0, 0);
        link(socket);
        assertEquals("Your Turn", turn());

        move(piece(12), cells()[17]);
        // The board state is made of the digits 0 to 2 and commas, followed by the path from cell
        // 12 to 17 and player id 1.
        assertTrue(sent().matches("MOVING_PATH:[0-2,]+#12,17#1"));
        waitFor(() -> owner(17) == 1 && owner(12) == 0);
        assertEquals("Opponent's Turn", turn());
        // The peer answers as player 2, moving from 22 to 18.
        peer("22,18", 2);
        waitFor(() -> owner(18) == 2 && owner(22) == 0);
        assertEquals("Your Turn", turn());

        // a chat line opens the chat box; the answer goes back
        peer("CHAT-MSG:Hi");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChatBoxDialog);
        Dialog chat = ShadowDialog.getLatestDialog();
        ViewGroup rows = chat.findViewById(R.id.chatHistoryPanel);
        assertEquals("Hi", row(rows, 0));
        ((EditText) chat.findViewById(R.id.chatText)).setText("Hello");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals("CHAT-MSG:Hello", sent());
        assertEquals("Hello", row(rows, 1));

        bt.findViewById(R.id.btnEmoji).performClick();
        Dialog emojis = ShadowDialog.getLatestDialog();
        // The emoji view with id 1000 sends ':)' followed by a newline and
        // Config.EMOJI_NULL_MESSAGE, and the dialog closes.
        emojis.findViewById(1000).performClick();
        assertEquals("CHAT-MSG::)\n" + Config.EMOJI_NULL_MESSAGE, sent());
        assertFalse(emojis.isShowing());
        // Robolectric runs a view animation to its end at once: the popup is seen being added
        final List<ImageView> shown = new ArrayList<ImageView>();
        ViewGroup popup = bt.findViewById(R.id.emojiconContainer);
        popup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                shown.add((ImageView) child);
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        peer("CHAT-MSG::D\n" + Config.EMOJI_NULL_MESSAGE);
        waitFor(() -> !shown.isEmpty());
        // The incoming ':D' is shown as an image made from this raw resource.
        assertEquals(R.raw.e1f600, shadowOf(shown.get(0).getDrawable()).getCreatedFromResId());
        assertEquals(0, popup.getChildCount()); // faded out and removed

        // the peer's moves are replayed as sent: its chain takes all 16 pieces and this side has lost
        List<Integer> mine = new ArrayList<Integer>();
        // Collects the cells of the 37 on the board that hold this side's pieces.
        for (int i = 0; i < 37; i++) {
            if (owner(i) == 1) {
                mine.add(i);
            }
        }
        String chain = "";
        // Builds one chained path in which the peer's piece jumps from 21 to 16 and back, over
        // each of this side's pieces in turn; with pieces at 0 and 1 the chain starts
        // ";21,0,16;16,1,21".
        for (int i = 0; i < mine.size(); i++) {
            chain += i % 2 == 0 ? ";21," + mine.get(i) + ",16" : ";16," + mine.get(i) + ",21";
        }
        peer(chain, 2);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // The first button of the end-of-match dialog closes it and shows the result toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
        assertEquals("You lost against Peer", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bt.findViewById(R.id.connect_layout).getVisibility());
        // the link closing after the match leaves the panel as it is
        View panel = bt.findViewById(R.id.deviceList);
        // Closing the link here and clearing feeder keeps the @After step from closing it a second
        // time.
        closeLink();
        feeder = null;
        assertSame(panel, bt.findViewById(R.id.deviceList));
        assertFalse(bt.isFinishing());
    }

    @Test
    public void waitingSideHandsOverACaptureChainWhenItEnds() throws Exception {
        bt = Robolectric.buildActivity(PlayBluetoothActivity.class).setup().get();
        // Built on its own, the activity listens for the peer: the test waits until its server
        // socket exists, then connects the peer to it.
        waitFor(() -> ReflectionHelpers.getField(bt, "mServerSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(bt, "mServerSocket");
        link(shadowOf(server).deviceConnected(peer));
        // The connecting peer moves first, so this side plays as player 2.
        assertEquals("Opponent's Turn", turn());
        peer("11,16", 1);
        waitFor(() -> owner(16) == 1);
        move(piece(25), cells()[20]);
        assertTrue(sent().endsWith("#25,20#2"));
        peer("13,18", 1);
        waitFor(() -> owner(18) == 1);

        move(piece(21), cells()[11]); // takes 16; can take 12 next, so nothing is sent yet
        waitFor(() -> owner(11) == 2);
        assertEquals(0, sink.available());
        piece(22).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // While a capture chain is open, only the capturing piece may move; touching another one
        // gives this toast.
        assertEquals("Only yellow guti (pawn) can be moved now.", ShadowToast.getTextOfLatestToast());
        move(piece(11), cells()[13]); // takes 12; the chain ends
        // The whole chain goes out as one path, one leg per capture, each leg giving its start,
        // captured cell and end.
        assertTrue(sent().matches("MOVING_PATH:[0-2,]+#;21,16,11;11,12,13#2"));
        assertEquals(0, sink.available());
        assertEquals("Opponent's Turn", turn());

        // the last piece of the peer is taken: the winner sends its move and ends the match
        peer("14,19", 1);
        waitFor(() -> owner(19) == 1);
        SholoGutiBluetooth game = ReflectionHelpers.getField(bt, "game");
        int[] state = ((GameBoard) ReflectionHelpers.getField(game, "gb")).currentState;
        // Removes every player 1 piece except the one on 19 straight from the board state, so the
        // next capture leaves the peer with none.
        for (int i = 0; i < 37; i++) {
            if (state[i] == 1 && i != 19) {
                state[i] = 0;
            }
        }
        move(piece(24), cells()[14]);
        // The winning move is sent as a single message, and nothing follows it.
        assertTrue(sent().matches("MOVING_PATH:[0-2,]+#;24,19,14#2"));
        assertEquals(0, sink.available());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
        assertEquals("You won against Peer", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bt.findViewById(R.id.connect_layout).getVisibility());
    }

    @Test
    public void endsTheMatchWhenThePeerLeaves() throws Exception {
        bt = Robolectric.buildActivity(PlayBluetoothActivity.class).setup().get();
        waitFor(() -> ReflectionHelpers.getField(bt, "mServerSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(bt, "mServerSocket");
        link(shadowOf(server).deviceConnected(peer));
        peer("11,16", 1);
        waitFor(() -> owner(16) == 1);
        sink.close(); // the peer reads no more: the move can't be sent and the turn stays here
        move(piece(25), cells()[20]);
        idle(100);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertEquals("Your Turn", turn());
        closeLink();
        feeder = null;
        assertEquals(View.VISIBLE, bt.findViewById(R.id.connect_layout).getVisibility());
        // Once the link ends, the activity drops its game and shows the connect panel again.
        assertEquals(null, ReflectionHelpers.getField(bt, "game"));
    }

    @Test
    public void readsASavedMatch() {
        bt = Robolectric.buildActivity(PlayBluetoothActivity.class).setup().get();
        // Builds the state after player 2's capture from the start state: 11 gets the piece, while
        // 16 and 21 are emptied.
        String[] s = STATE.split(",");
        s[11] = "2";
        s[16] = "0";
        s[21] = "0";
        String after = String.join(",", s); // player 2 took 16 jumping from 21 to 11
        // A readable path is undone on load, so the cells read as they were before the capture: 11
        // empty, 16 held by player 1 and 21 by player 2.
        assertArrayEquals(new int[] { 0, 1, 2 }, saved(after + "#;21,16,11#2"));
        bt.turnStatus = 2; // without a player id, the one to move made it
        assertArrayEquals(new int[] { 0, 1, 2 }, saved(after + "#;21,16,11"));
        assertArrayEquals(new int[] { 1, 0, 2 }, saved(after + "#;21,x,11#2")); // bad move: start position
        s[11] = "0";
        s[12] = "0";
        s[13] = "2"; // and went on from 11 over 12 to 13
        // Both legs are undone in turn, which gives the same three cells as a single capture.
        assertArrayEquals(new int[] { 0, 1, 2 }, saved(String.join(",", s) + "#;21,16,11;11,12,13#2"));
    }

    @Test
    public void needsBluetoothOn() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        // Each round builds a new activity with Bluetooth off; it asks the system to turn
        // Bluetooth on, and only a cancel finishes it.
        for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            bt = Robolectric.buildActivity(PlayBluetoothActivity.class).setup().get();
            Intent ask = shadowOf(bt).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            shadowOf(bt).receiveResult(ask, result, null);
            assertEquals(result == Activity.RESULT_CANCELED, bt.isFinishing());
        }
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bt = Robolectric.buildActivity(PlayBluetoothActivity.class).setup().get();
        assertTrue(bt.isFinishing());
        assertEquals("Bluetooth is not available on this device", ShadowToast.getTextOfLatestToast());
    }

    /** Takes the app's end of the link and waits for the game to open. */
    private void link(BluetoothSocket socket) {
        sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        feeder = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        waitFor(() -> bt.findViewById(R.id.gameplay_layout).getVisibility() == View.VISIBLE);
    }

    /** The next message the app wrote. */
    private String sent() throws IOException {
        // Polls until at least one byte is waiting, then reads one writeUTF message, its two-byte
        // length and that many bytes; an IOException from the stream fails the test.
        waitFor(() -> {
            try {
                return sink.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return sink.readUTF();
    }

    private void peer(String message) throws IOException {
        feeder.writeUTF(message);
        feeder.flush();
    }

    private void peer(String path, int player) throws IOException {
        // Always sends the start state, whatever the board holds; path "22,18" with player 2 gives
        // "MOVING_PATH:" + STATE + "#22,18#2".
        peer("MOVING_PATH:" + STATE + "#" + path + "#" + player);
    }

    private String turn() {
        return ((TextView) bt.findViewById(R.id.currentPlayer)).getText().toString();
    }

    private LinearLayout[] cells() {
        return ((SholoGutiBluetooth) ReflectionHelpers.getField(bt, "game")).cells;
    }

    private View piece(int cell) {
        return cells()[cell].getChildAt(0);
    }

    private int owner(int cell) {
        return owner(cells()[cell]);
    }

    private static int owner(LinearLayout cell) {
        // An empty cell has owner 0; otherwise the owner is the id of its piece view, 1 or 2 in
        // these tests.
        return cell.getChildCount() == 0 ? 0 : cell.getChildAt(0).getId();
    }

    private static String row(ViewGroup rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.chatMessage)).getText().toString();
    }

    /** Cells 11, 16 and 21 of a board read from a saved match. */
    private int[] saved(String match) {
        // Resets the layout so the board built from the saved match gets fresh, empty cells.
        bt.setContentView(R.layout.activity_play_bluetooth);
        LinearLayout[] cells = new SholoGutiBluetooth(bt, match).cells;
        return new int[] { owner(cells[11]), owner(cells[16]), owner(cells[21]) };
    }
}
