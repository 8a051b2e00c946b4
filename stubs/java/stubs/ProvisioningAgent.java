/*
 * Stand-in for the provisioning agent, another app on the phone (see STANDINS.md): a Binder that
 * answers the transactions of ProvisioningServiceStub's proxy. doProvisioning sends the agent's
 * progress broadcasts before it answers OK.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.cytelix.provisioning.container.model.ParcelableInt;
import com.secure.provisioning.agent.ifc.CommandResult;
import com.secure.provisioning.agent.ifc.ProvisioningServiceStub;
import com.secure.provisioning.agent.ifc.VersionInfo;

/**
 * Reads and discards doProvisioning's uid and optional spid, so they never change the outcome.
 * Every call sends the same six progress broadcasts and answers RESULT_OK, where a real agent's
 * result depends on the provisioning it carries out.
 */
public final class ProvisioningAgent extends Binder {
    public static final String VERSION = "provisioning-agent-standin 1.0";
    private static final int[] PROGRESS = { 100, 200, 300, 400, 500, 1000 };

    private final Context context;
    public int provisioningRuns;

    public ProvisioningAgent(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(ProvisioningServiceStub.DESCRIPTOR);
        if (code == ProvisioningServiceStub.TRANSACTION_getVersion) {
            reply.writeNoException();
            reply.writeInt(1);
            new CommandResult(CommandResult.RESULT_OK).writeToParcel(reply, 0);
            reply.writeInt(1);
            new VersionInfo(VERSION).writeToParcel(reply, 0);
            return true;
        }
        if (code == ProvisioningServiceStub.TRANSACTION_doProvisioning) {
            data.readInt();
            if (data.readInt() != 0) {
                ParcelableInt.CREATOR.createFromParcel(data);
            }
            provisioningRuns++;
            for (int state : PROGRESS) {
                Intent progress = new Intent("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE");
                progress.putExtra("com.gd.mobicore.pa.ifc.State", state);
                context.sendBroadcast(progress);
            }
            reply.writeNoException();
            reply.writeInt(1);
            new CommandResult(CommandResult.RESULT_OK).writeToParcel(reply, 0);
            return true;
        }
        return false;
    }
}
