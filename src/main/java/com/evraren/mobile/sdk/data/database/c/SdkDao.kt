/*
 * Declares the storage calls the SDK makes for lock groups, their key packets, programming
 * packets, cached programming packets, acks waiting for the server and admin messages. Plain
 * entity calls come as insert, update, delete and upsert. Keyed calls address rows by lock group
 * id, by lock serial together with lock group id, or by row id. Every call returns its result
 * directly, with no callback or stream, so the tests run each one through onIo because the main
 * thread is refused.
 */
package com.evraren.mobile.sdk.data.database.c

import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket

/**
 * DAO of the lock group, key packet, programming packet, ack and admin message tables, implemented
 * by SdkDaoImpl.
 */
interface SdkDao {
    /**
     * The tests insert lock groups, key packets, programming packets and acks through these calls
     * to set up state before an opening, a sync or an ack run, then read it back through the
     * getters below.
     */
    fun insertKeyPacket(keyPacket: KeyPacket): Long
    fun insertLockGroup(lockGroup: LockGroup): Long
    fun insertMessage(message: AdminMessage): Long
    fun insertAckToServer(data: AckToServer): Long
    fun insertLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket): Long
    fun insertCachedPrgPacket(cachedPrgPacket: CachedPrgPacket): Long
    fun deleteKeyPacket(keyPacket: KeyPacket)
    fun deleteLockGroup(lockGroup: LockGroup)
    fun deleteAckToServer(data: AckToServer)
    fun deleteCachedPrgPacket(cachedPrgPacket: CachedPrgPacket)
    fun updateKeyPacket(keyPacket: KeyPacket)
    fun updateLockGroup(lockGroup: LockGroup)
    fun updateLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket)
    fun upsertKeyPacket(keyPacket: KeyPacket)
    /**
     * Removes only a group's key packets and leaves the group row. The tests use it to reach a
     * stored group without its key, which an opening answers with no access.
     */
    fun deleteKeyPacketByLockGroupId(lockGroupId: String)
    fun upsertLockGroup(lockGroup: LockGroup)
    fun deleteLockGroupById(lockGroupId: String)
    fun upsertLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket)
    fun upsertCachedPrgPacket(cachedPrgPacket: CachedPrgPacket)
    /**
     * Cached programming packets are keyed by lock serial and lock group id. The same pair selects
     * the row in updateCachedPrgPacketData, updateCachedPrgPacket and getCachedPrgPacket.
     */
    fun deleteCachedPrgPacket(lockSerial: String, lockGroupId: String)

    /** UPDATE keypackets SET timestamp = ? WHERE id = ? */
    fun updateKeyPacketTimestamp(timestamp: String?, id: Int)

    /** UPDATE lockgroup SET set_as_favourite_at = ? WHERE lockgroup_id = ? */
    fun updateLockGroupFavourite(lockGroupId: String?, setAsFavouriteAt: Int)

    fun deleteAllMessages()

    /** UPDATE ackstoserver SET triedtosend = ? WHERE id = ? */
    fun updateAckTriedToSend(triedToSend: Int, id: Int)

    fun deleteLockGroupProgrammingPackets(lockGroupId: String?)

    /**
     * UPDATE cachedprgpackets SET cachedpacketdata = ?, llockId = ?, cachedtimestamp = ?
     * WHERE cachedserial = ? and lockgroup_id = ?, bound in parameter order.
     */
    fun updateCachedPrgPacketData(
        packetData: String?,
        lLockId: String?,
        timestamp: String?,
        serial: String?,
        lockGroupId: String?
    )

    fun updateCachedPrgPacket(
        cachedTimestamp: String?,
        cachedVersion: Int,
        requestTypeMask: Int,
        cachedSerial: String?,
        lockGroupId: String?
    )

    fun getAllKeyPackets(): List<KeyPacket>
    /**
     * Null when no key packet is stored for the group.
     */
    fun getKeyPacketByLockGroupId(lockGroupId: String?): KeyPacket?
    fun countKeyPackets(lockGroupId: String?): Int
    fun getAllLockGroups(): List<LockGroup>
    /**
     * Null once deleteLockGroupById has removed the group. An opening handler that then finds no
     * groups answers with no keys.
     */
    fun getLockGroupById(lockGroupId: String?): LockGroup?
    fun countLockGroups(lockGroupId: String?): Int
    fun getAllMessages(): List<AdminMessage>
    /**
     * Holds the log packets an opening stored for the server. When the ack worker fails, these
     * rows stay here.
     */
    fun getAckToServerByLockGroupId(lockGroupId: String?): List<AckToServer>
    fun countAckToServer(): Int
    fun getLockGroupProgrammingPacket(lockGroupId: String?, packetData: String?): LockGroupProgrammingPacket?
    fun getLockGroupProgrammingPacketsByLockGroupId(lockGroupId: String?): List<LockGroupProgrammingPacket>
    fun getCachedPrgPacket(serial: String?, lockGroup: String?): CachedPrgPacket?
    fun getCachedPrgPacketsByLockGroupId(lockGroupId: String?): List<CachedPrgPacket>
}
