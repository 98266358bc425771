/*
 * Maps card reader callbacks to flow objects that all run over one shared BluetoothConnection.
 * Each callback builds a flow for the given transaction or data, some with this client as
 * listener, and starts it at once through the command stack. The connection is made on first use
 * with autoLoad false, so it stays open when its queue empties. The device is looked up from the
 * Bluetooth address when the client is built.
 */
package com.torbetix.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.torbetix.core.Connection;
import com.torbetix.flow.SubFlow;
import com.torbetix.flow.CertificateLoader;
import com.torbetix.flow.CommandFlow;
import com.torbetix.flow.ConfigTagFlow;
import com.torbetix.flow.ConnectFlow;
import com.torbetix.flow.KeyCheckFlow;
import com.torbetix.flow.TransactionFlow2;
import com.torbetix.flow.SessionPreparer;
import com.torbetix.flow.TransactionFlow;
import com.torbetix.flow.VersionCheckFlow;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.ResponseListener;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionCallback;
import com.torbetix.transaction.TransactionData;

import java.util.ArrayDeque;

public class CardReaderClient implements ResponseListener, ProcessListener, TransactionCallback {

    /**
     * Flows are pushed and popped at the head, so the flow just pushed is the one that starts.
     */
    ArrayDeque<BaseProcess> commandStack;
    Connection connection = null;
    String address = "";
    BluetoothDevice device = null;

    public CardReaderClient(String bluetoothAddress) {
        configure(bluetoothAddress);
    }

    /**
     * The connection is null at construction, so the close only matters if configure runs again. A
     * null address leaves device null.
     */
    private void configure(String bluetoothAddress) {
        this.address = bluetoothAddress;
        if (connection != null) {
            connection.close();
        }
        if (device == null && address != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        commandStack = new ArrayDeque<>();
    }

    private void runNextCommand() {
        if (commandStack.size() > 0) {
            BaseProcess process = commandStack.pop();
            if (process != null) {
                process.start();
            }
        }
    }
    /**
     * Push and pop both use the head, so this always starts the given process, and anything
     * already on the stack stays there.
     */
    private void onResponse(BaseProcess process) {

        commandStack.push(process);
        runNextCommand();
    }
    /**
     * Lazily creates the single connection. autoLoad false keeps it open between frames, because
     * processQueue closes the link only when keepAlive is true.
     */
    public Connection getConnection() {
        if (connection == null) {
            connection = new BluetoothConnection(device, false);
        }
        return connection;
    }

    /**
     * Step completions reported for a process are ignored.
     */
    @Override
    public void onStepCompleted(BaseProcess process) {
    }

    @Override
    public void onAuthorise(Transaction transaction) {
        // Only the file, transaction, device info and connect flows get this client as listener.
        TransactionFlow2 flow = new TransactionFlow2(getConnection(), transaction);
        flow.addListener(this);
        onResponse(flow);
    }

    /**
     * The command byte is passed on to the ConfigTagFlow as given.
     */
    @Override
    public void onBeginWithFlag(Transaction transaction, byte command) {
        onResponse(new ConfigTagFlow(getConnection(), transaction, command));
    }

    @Override
    public void onStepCompleted(TransactionData data) {
        TransactionFlow flow = new TransactionFlow(getConnection(), data);
        flow.addListener(this);
        onResponse(flow);
    }

    @Override
    public void onResponse(String key, String value) {
    }

    @Override
    public void onComplete(Transaction transaction) {
        CommandFlow flow = new CommandFlow(getConnection(), transaction);
        flow.addListener(this);
        onResponse(flow);
    }

    @Override
    public void onResponse(TransactionData data) {
        ConnectFlow flow = new ConnectFlow(getConnection(), data);
        flow.addListener(this);
        onResponse(flow);
    }

    /**
     * Returns whatever SessionPreparer.prepare makes of the data, and starts no flow.
     */
    @Override
    public TransactionData prepareMessage(TransactionData data) {
        return new SessionPreparer().prepare(data);
    }

    @Override
    public void onCancel(Transaction transaction) {
        onResponse(new SubFlow(getConnection(), transaction));
    }

    @Override
    public void onAbort(Transaction transaction) {
        onResponse(new KeyCheckFlow(getConnection(), transaction));
    }

    @Override
    public void onBegin(Transaction transaction) {
        onResponse(new VersionCheckFlow(getConnection(), transaction));
    }

    @Override
    public void onFinish(Transaction transaction) {
        onResponse(new CertificateLoader(getConnection(), transaction));
    }
}
