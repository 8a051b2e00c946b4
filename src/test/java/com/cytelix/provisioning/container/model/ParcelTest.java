/*
 * Writes the container model classes to a Parcel and reads them back with Robolectric, comparing
 * toString output for structured values and the marshalled bytes for key blocks. roundTrip writes,
 * rewinds and reads with the given creator; bytes captures exactly what writeToParcel produces so
 * two objects can be compared byte for byte. trustlet builds a container with or without a
 * lock-state holder so the null case is covered.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Each model class written to a Parcel reads back the same through its CREATOR. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static Object roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without rewinding the creator
        // would read past everything written.
        parcel.setDataPosition(0);
        Object read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * A null state leaves the container with no lock-state holder at all, which the expected text
     * shows as state=null.
     */
    private static TrustletContainer trustlet(String id, LockState state) {
        TrustletContainer container = new TrustletContainer();
        container.setTrustletId(id);
        if (state != null) {
            LockStateHolder holder = new LockStateHolder();
            holder.setState(state);
            container.setLockState(holder);
        }
        return container;
    }

    @Test
    public void containersAndTheirStatesReadBackTheSame() {
        List<TrustletContainer> trustlets = new ArrayList<TrustletContainer>(Arrays.asList(
                trustlet("07050000-0000-0000-0000-000000000001", LockState.SP_LOCKED),
                trustlet("07050000-0000-0000-0000-000000000002", null),
                trustlet(null, LockState.SP_LOCKED)));
        // The three trustlets cover a set state, a missing holder and a null id; the expected text
        // pins toString's exact layout for each.
        SpContainerStructure structure = new SpContainerStructure(UnlockServer.ACTIVATED, trustlets);

        Object read = roundTrip(structure, SpContainerStructure.CREATOR);
        assertEquals(structure.toString(), read.toString());
        assertEquals("SPContainerStructure{state=ACTIVATED, tcList=[TrustletContainer{trustletId=07050000-0000-0000-0000-000000000001, state=SP_LOCKED},"
                + " TrustletContainer{trustletId=07050000-0000-0000-0000-000000000002, state=null},"
                + " TrustletContainer{trustletId=null, state=SP_LOCKED}]}", read.toString());
        // A default structure reads back with a null state and an empty, not null, trustlet list.
        assertEquals("SPContainerStructure{state=null, tcList=[]}", roundTrip(new SpContainerStructure(), SpContainerStructure.CREATOR).toString());

        TrustletContainer one = trustlets.get(0);
        assertEquals(one.toString(), roundTrip(one, TrustletContainer.CREATOR).toString());
    }

    @Test
    public void keyBlocksAndIntsReadBackTheSame() {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            // i * 17 gives 0, 17, 34 up to 255 at index 15, cast to byte, so the 16 distinct
            // values span the whole byte range including ones that are negative as Java bytes.
            key[i] = (byte) (i * 17);
        }
        Parcel source = Parcel.obtain();
        source.writeByteArray(key);
        source.setDataPosition(0);
        KeyBlock block = (KeyBlock) KeyBlock.CREATOR.createFromParcel(source);
        // The block must write back exactly the length-prefixed array it was read from, and a
        // further round trip must leave those bytes unchanged.
        assertArrayEquals(source.marshall(), bytes(block));
        assertArrayEquals(bytes(block), bytes((KeyBlock) roundTrip(block, KeyBlock.CREATOR)));

        // assertEquals here relies on ParcelableInt.equals comparing the wrapped value, since the
        // read object is a new instance.
        assertEquals(new ParcelableInt(1000), roundTrip(new ParcelableInt(1000), ParcelableInt.CREATOR));
    }
}
