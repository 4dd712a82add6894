/*
 * Implements SdkDao on top of one RoomDatabase. It stores key packets, lock groups, messages, acks
 * to the server, lock group programming packets and cached programming packets. Single-row writes
 * go through entity adapters or shared SQL statements, each inside its own transaction that
 * commits only if the write returns normally. Reads take a pooled RoomSQLiteQuery, bind its
 * arguments, walk the cursor and build entities from named columns, then set id and any other
 * non-constructor fields. Upsert and delete-by-key methods open an outer transaction and call the
 * lookup and single-row methods inside it, so all their steps commit or roll back together.
 */
package com.evraren.mobile.sdk.data.database.c

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import com.evraren.mobile.sdk.data.database.entity.AdminMessage as Message

/**
 * Every adapter and shared statement below is built once from the constructor's database. All
 * methods therefore share that database's connection and transaction state. Nothing else is kept
 * between calls.
 */
@Suppress("unchecked_cast")
public class SdkDaoImpl(
    private val database: RoomDatabase,
  ) : SdkDao {
  /**
   * Insert adapters, one per stored entity type. Each insert method passes its entity to
   * insertAndReturnId, which returns the new row id, or -1 when SQLite inserted no row. The upsert
   * methods treat that -1 as the signal to update instead.
   */
  private val keyPacketInsertionAdapter: EntityInsertionAdapter<KeyPacket> = KeyPacketInsertAdapter(database)

  private val lockGroupInsertionAdapter: EntityInsertionAdapter<LockGroup> = LockGroupInsertAdapter(database)

  /**
   * Messages have only an insert adapter. They have no delete or update adapter, and the only way
   * to remove them is deleteAllMessages through deleteAllMessagesStatement.
   */
  private val messageInsertionAdapter: EntityInsertionAdapter<Message> = MessageInsertAdapter(database)

  /**
   * AckToServer rows have insert and delete adapters but no update adapter. Their one field
   * change, the tried-to-send value, goes through updateAckTriedToSendStatement.
   */
  private val ackToServerInsertionAdapter: EntityInsertionAdapter<AckToServer> = AckToServerInsertAdapter(database)

  /**
   * Programming packets have insert and update adapters but no delete adapter. They are removed in
   * bulk through deleteLockGroupProgrammingPacketsStatement, keyed by lock group.
   */
  private val lockGroupProgrammingPacketInsertionAdapter: EntityInsertionAdapter<LockGroupProgrammingPacket>
      = LockGroupProgrammingPacketInsertAdapter(database)

  /**
   * Cached programming packets have insert and delete adapters. Their updates run through the two
   * shared statements updateCachedPrgPacketDataStatement and updateCachedPrgPacketStatement rather
   * than an update adapter.
   */
  private val cachedPrgPacketInsertionAdapter: EntityInsertionAdapter<CachedPrgPacket> =
      CachedPrgPacketInsertAdapter(database)

  /**
   * Delete adapters. handle(entity) returns an affected-row count, which every delete method here
   * discards. Deleting an entity whose row is already gone therefore completes without error.
   */
  private val keyPacketDeletionAdapter: EntityDeletionOrUpdateAdapter<KeyPacket> = KeyPacketDeleteAdapter(database)

  private val lockGroupDeletionAdapter: EntityDeletionOrUpdateAdapter<LockGroup> = LockGroupDeleteAdapter(database)

  private val ackToServerDeletionAdapter: EntityDeletionOrUpdateAdapter<AckToServer> = AckToServerDeleteAdapter(database)

  private val cachedPrgPacketDeletionAdapter: EntityDeletionOrUpdateAdapter<CachedPrgPacket>
      = CachedPrgPacketDeleteAdapter(database)

  /**
   * Update adapters. Like the delete adapters, their handle results are discarded, so an update
   * that matches no row goes unnoticed by the caller.
   */
  private val keyPacketUpdateAdapter: EntityDeletionOrUpdateAdapter<KeyPacket> = KeyPacketUpdateAdapter(database)

  private val lockGroupUpdateAdapter: EntityDeletionOrUpdateAdapter<LockGroup> = LockGroupUpdateAdapter(database)

  private val lockGroupProgrammingPacketUpdateAdapter: EntityDeletionOrUpdateAdapter<LockGroupProgrammingPacket>
      = LockGroupProgrammingPacketUpdateAdapter(database)

  /**
   * Each SharedSQLiteStatement reuses one compiled statement while no other call holds it. Every
   * acquire must be matched by a release, which the methods below do in a finally block after
   * ending their transaction.
   */
  private val updateKeyPacketTimestampStatement: SharedSQLiteStatement =
      UpdateKeypacketTimestampStatement(database)

  private val updateLockGroupFavouriteStatement: SharedSQLiteStatement = UpdateLockgroupFavouriteStatement(database)

  private val deleteAllMessagesStatement: SharedSQLiteStatement =
      DeleteMessagesStatement(database)

  /**
   * Bound by updateAckTriedToSend with the tried-to-send value at position 1 and the row id at
   * position 2.
   */
  private val updateAckTriedToSendStatement: SharedSQLiteStatement = AckToServerTriedToSendQuery(database)

  /**
   * Bound by deleteLockGroupProgrammingPackets with a single lock group argument at position 1.
   */
  private val deleteLockGroupProgrammingPacketsStatement: SharedSQLiteStatement = LockGroupProgrammingPacketDeleteQuery(database)

  /**
   * Bound by updateCachedPrgPacketData with packet data, llock id, timestamp, serial and lock
   * group at positions 1 to 5, in that order.
   */
  private val updateCachedPrgPacketDataStatement: SharedSQLiteStatement = CachedPrgPacketDataUpdateQuery(database)

  /**
   * Bound by updateCachedPrgPacket with timestamp, version, request mask, serial and lock group at
   * positions 1 to 5. upsertCachedPrgPacket uses it when its insert is ignored.
   */
  private val updateCachedPrgPacketStatement: SharedSQLiteStatement = CachedPrgPacketMetaUpdateQuery(database)

  /**
   * Returns the row id from insertAndReturnId, or -1 when no row was inserted. When called from
   * upsertKeyPacket, this transaction nests inside the upsert's outer one, and an exception here
   * rolls back the whole upsert.
   */
  public override fun insertKeyPacket(keyPacket: KeyPacket): Long {
    // Room throws here if the call comes from a coroutine context that inherited a suspending
    // transaction without being on that transaction's thread. This check runs before any database
    // work starts.
    database.assertNotSuspendingTransaction()
    // Room's beginTransaction rejects calls on the main thread unless the database was built to
    // allow main-thread queries.
    database.beginTransaction()
    try {
      val _result: Long = keyPacketInsertionAdapter.insertAndReturnId(keyPacket)
      // Marking success before the return is what lets endTransaction in the finally block commit.
      // If insertAndReturnId throws, this line is skipped and the transaction rolls back.
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Same transaction pattern as insertKeyPacket. upsertLockGroup relies on the -1 result to switch
   * to updateLockGroup.
   */
  public override fun insertLockGroup(lockGroup: LockGroup): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = lockGroupInsertionAdapter.insertAndReturnId(lockGroup)
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * No upsert wraps message inserts, so a -1 result reaches the caller unchanged.
   */
  public override fun insertMessage(message: Message): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = messageInsertionAdapter.insertAndReturnId(message)
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Same transaction pattern as the other inserts. The returned value is the new row id, or -1
   * when no row was inserted.
   */
  public override fun insertAckToServer(data: AckToServer): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = ackToServerInsertionAdapter.insertAndReturnId(data)
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * upsertLockGroupProgrammingPacket calls this after copying a matching row's id. A -1 result
   * there leads to updateLockGroupProgrammingPacket.
   */
  public override fun insertLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = lockGroupProgrammingPacketInsertionAdapter.insertAndReturnId(lockGroupProgrammingPacket)
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * upsertCachedPrgPacket calls this. A -1 result there leads to updateCachedPrgPacket rather than
   * an adapter update.
   */
  public override fun insertCachedPrgPacket(cachedPrgPacket: CachedPrgPacket): Long {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      val _result: Long = cachedPrgPacketInsertionAdapter.insertAndReturnId(cachedPrgPacket)
      database.setTransactionSuccessful()
      return _result
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Deletes through the adapter inside its own transaction. deleteKeyPacketByLockGroupId passes an
   * entity just read from the database, so its id field is the stored one.
   */
  public override fun deleteKeyPacket(keyPacket: KeyPacket): Unit {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      keyPacketDeletionAdapter.handle(keyPacket)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Used by deleteLockGroupById with the entity that getLockGroupById returned.
   */
  public override fun deleteLockGroup(lockGroup: LockGroup): Unit {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      lockGroupDeletionAdapter.handle(lockGroup)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Deletes one ack row through the adapter inside its own transaction. The affected count is
   * discarded.
   */
  public override fun deleteAckToServer(data: AckToServer): Unit {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      ackToServerDeletionAdapter.handle(data)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * This one-argument overload deletes by entity. The two-argument overload below looks the entity
   * up by serial and lock group, then calls this method.
   */
  public override fun deleteCachedPrgPacket(cachedPrgPacket: CachedPrgPacket): Unit {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      cachedPrgPacketDeletionAdapter.handle(cachedPrgPacket)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Runs on the upsert path after insertKeyPacket returns -1. By then upsertKeyPacket has already
   * copied the stored row's id onto the argument.
   */
  public override fun updateKeyPacket(keyPacket: KeyPacket) {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      keyPacketUpdateAdapter.handle(keyPacket)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Runs on the upsertLockGroup path when the insert returns -1.
   */
  public override fun updateLockGroup(lockGroup: LockGroup) {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      lockGroupUpdateAdapter.handle(lockGroup)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Runs on the upsertLockGroupProgrammingPacket path when the insert returns -1.
   */
  public override fun updateLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket) {
    database.assertNotSuspendingTransaction()
    database.beginTransaction()
    try {
      lockGroupProgrammingPacketUpdateAdapter.handle(lockGroupProgrammingPacket)
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  // Reuses the id of a stored row with the same lock group and updates when the insert is ignored.
  public override fun upsertKeyPacket(keyPacket: KeyPacket) {
    // There is no assertNotSuspendingTransaction call here. The nested insertKeyPacket and
    // updateKeyPacket calls make that check themselves and join this transaction.
    database.beginTransaction()
    try {
      // A null lock group id skips the lookup entirely. The packet is then inserted with whatever
      // id it already carries.
      val lockGroupId: String? = keyPacket.lockGroupId
      val existing: KeyPacket?
      if (lockGroupId == null) {
        existing = null
      } else {
        existing = getKeyPacketByLockGroupId(lockGroupId)
      }
      if (existing != null) {
        // This assignment changes the caller's object, so after the call it carries the stored
        // row's id. Example: a stored row has id 7 and lock group "A", and the argument has id
        // null and lock group "A". The argument leaves with id 7.
        keyPacket.id = existing.id
      }
      // Continuing the example: the packet now carries id 7. If the insert reports -1,
      // updateKeyPacket writes the argument over row 7. If the insert returns a row id, nothing
      // else runs.
      if (insertKeyPacket(keyPacket) == -1L) {
        updateKeyPacket(keyPacket)
      }
      // This line is reached only if the lookup, the insert and any update all returned normally.
      // Otherwise endTransaction rolls back every nested step.
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * getKeyPacketByLockGroupId returns at most the first matching row, so at most one row is
   * deleted even when several rows share the id. When nothing matches, the transaction still
   * commits with no change.
   */
  public override fun deleteKeyPacketByLockGroupId(lockGroupId: String) {
    database.beginTransaction()
    try {
      val keyPacket: KeyPacket? = getKeyPacketByLockGroupId(lockGroupId)
      if (keyPacket != null) {
        deleteKeyPacket(keyPacket)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  // Reuses the id of a stored lock group with the same id and updates when the insert is ignored.
  public override fun upsertLockGroup(lockGroup: LockGroup) {
    // Same flow as upsertKeyPacket, but the lookup uses getLockGroupById on the lockgroup_id
    // column. A null lockGroupId skips the lookup.
    database.beginTransaction()
    try {
      val lockGroupId: String? = lockGroup.lockGroupId
      val existing: LockGroup?
      if (lockGroupId == null) {
        existing = null
      } else {
        existing = getLockGroupById(lockGroupId)
      }
      if (existing != null) {
        // As in upsertKeyPacket, this changes the caller's object, which keeps the stored row's id
        // after the call.
        lockGroup.id = existing.id
      }
      if (insertLockGroup(lockGroup) == -1L) {
        updateLockGroup(lockGroup)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * Deletes only the first row getLockGroupById returns. An unknown id leaves the table unchanged
   * and still commits.
   */
  public override fun deleteLockGroupById(lockGroupId: String) {
    database.beginTransaction()
    try {
      val lockGroup: LockGroup? = getLockGroupById(lockGroupId)
      if (lockGroup != null) {
        deleteLockGroup(lockGroup)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  // Reuses the id of a stored packet with the same lock group and data and updates when the insert is ignored.
  public override fun upsertLockGroupProgrammingPacket(lockGroupProgrammingPacket: LockGroupProgrammingPacket) {
    database.beginTransaction()
    try {
      // The !! operators throw NullPointerException before any write when lockGroupId or
      // packetData is null. The finally block then ends the transaction without success.
      val lockGroupId: String = lockGroupProgrammingPacket.lockGroupId!!
      val packetData: String = lockGroupProgrammingPacket.packetData!!
      // A match needs both the same lock group and the same packet data. Example: a stored row has
      // group "A" and data "x", and the argument has group "A" and data "y". No match is found, so
      // the argument inserts as a new row.
      val existing: LockGroupProgrammingPacket? = getLockGroupProgrammingPacket(lockGroupId, packetData)
      if (existing != null) {
        lockGroupProgrammingPacket.id = existing.id
      }
      if (insertLockGroupProgrammingPacket(lockGroupProgrammingPacket) == -1L) {
        updateLockGroupProgrammingPacket(lockGroupProgrammingPacket)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  // Reuses the id of a stored packet with the same serial and lock group; updates its columns when the insert is ignored.
  public override fun upsertCachedPrgPacket(cachedPrgPacket: CachedPrgPacket) {
    database.beginTransaction()
    try {
      // Both key fields must be non-null, or the !! throws before the lookup and the transaction
      // rolls back.
      val cachedSerial: String = cachedPrgPacket.cachedSerial!!
      val lockGroupId: String = cachedPrgPacket.lockGroupId!!
      // The arguments are passed serial first, then lock group, which matches getCachedPrgPacket's
      // parameter order. That method binds them to its SQL the other way round.
      val existing: CachedPrgPacket? = getCachedPrgPacket(cachedSerial, lockGroupId)
      if (existing != null) {
        cachedPrgPacket.id = existing.id
      }
      if (insertCachedPrgPacket(cachedPrgPacket) == -1L) {
        // These !! checks run only on the update path. A packet with a null timestamp, version or
        // mask can still be inserted, but it throws, and the whole upsert rolls back, once an
        // insert returns -1.
        val cachedTimestamp: String = cachedPrgPacket.cachedTimestamp!!
        val cachedVersion: Int = cachedPrgPacket.cachedVersion!!.toInt()
        val requestTypeMask: Int = cachedPrgPacket.requestTypeMask!!.toInt()
        // The values follow updateCachedPrgPacket's parameter order: timestamp, version, mask,
        // serial, lock group. Packet data and llock id are not among them;
        // updateCachedPrgPacketData is the method that takes those.
        updateCachedPrgPacket(cachedTimestamp, cachedVersion, requestTypeMask, cachedPrgPacket.cachedSerial,
            lockGroupId)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * lockSerial and lockGroupId are forwarded in the order getCachedPrgPacket expects. Only the
   * first matching row is deleted, through the entity overload. When nothing matches, the
   * transaction commits with no change.
   */
  public override fun deleteCachedPrgPacket(lockSerial: String, lockGroupId: String) {
    database.beginTransaction()
    try {
      val cachedPrgPacket: CachedPrgPacket? = getCachedPrgPacket(lockSerial, lockGroupId)
      if (cachedPrgPacket != null) {
        deleteCachedPrgPacket(cachedPrgPacket)
      }
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
    }
  }

  /**
   * The timestamp binds to placeholder 1 and the row id to placeholder 2. updateLockGroupFavourite below binds
   * its values in the opposite order, so each method must match its own statement's SQL. A null timestamp
   * binds SQL NULL.
   */
  public override fun updateKeyPacketTimestamp(timestamp: String?, id: Int): Unit {
    database.assertNotSuspendingTransaction()
    // The statement is bound before the transaction starts. It is released only after
    // endTransaction, so it goes back to the shared slot even when executeUpdateDelete throws.
    val _stmt: SupportSQLiteStatement = updateKeyPacketTimestampStatement.acquire()
    var _argIndex: Int = 1
    if (timestamp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, timestamp)
    }
    _argIndex = 2
    // The Int id is widened to Long for bindLong. For example, id 42 binds as 42.
    _stmt.bindLong(_argIndex, id.toLong())
    database.beginTransaction()
    try {
      // The affected-row count is discarded, so an id matching no row passes silently.
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      // release must follow the final use of _stmt. After release, another caller may acquire the
      // same compiled statement.
      updateKeyPacketTimestampStatement.release(_stmt)
    }
  }

  /**
   * The favourite time binds to placeholder 1 and the lock group id to placeholder 2, the reverse of
   * updateKeyPacketTimestamp.
   */
  public override fun updateLockGroupFavourite(lockGroupId: String?, setAsFavouriteAt: Int): Unit {
    database.assertNotSuspendingTransaction()
    // The values are bound before beginTransaction and executed inside it, in the same order as
    // updateKeyPacketTimestamp.
    val _stmt: SupportSQLiteStatement = updateLockGroupFavouriteStatement.acquire()
    var _argIndex: Int = 1
    // The Int is widened to Long. A value of 0 binds as the integer 0, not as NULL.
    _stmt.bindLong(_argIndex, setAsFavouriteAt.toLong())
    _argIndex = 2
    // A null lock group id binds SQL NULL at position 2.
    if (lockGroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockGroupId)
    }
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      // The statement is released after the transaction ends, whether the update succeeded or
      // threw.
      updateLockGroupFavouriteStatement.release(_stmt)
    }
  }

  /**
   * Takes no arguments. The shared statement runs once and its affected-row count is discarded, so
   * calling this on an empty table is harmless.
   */
  public override fun deleteAllMessages(): Unit {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = deleteAllMessagesStatement.acquire()
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      deleteAllMessagesStatement.release(_stmt)
    }
  }

  /**
   * Both arguments are Ints, widened to Long. Example: (1, 5) binds 1 at position 1 and 5 at
   * position 2. Swapping the arguments would write the row id into the tried-to-send value of a
   * different row.
   */
  public override fun updateAckTriedToSend(triedToSend: Int, id: Int): Unit {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = updateAckTriedToSendStatement.acquire()
    // The tried-to-send value is bound first to match the statement's placeholder order.
    // updateKeyPacketTimestamp uses the same value-then-id order.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, triedToSend.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, id.toLong())
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      updateAckTriedToSendStatement.release(_stmt)
    }
  }

  /**
   * The single lock group argument goes to position 1. A null binds SQL NULL. The affected-row
   * count is discarded, so the caller is not told how many packets were removed.
   */
  public override fun deleteLockGroupProgrammingPackets(lockGroupId: String?): Unit {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = deleteLockGroupProgrammingPacketsStatement.acquire()
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockGroupId)
    }
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      deleteLockGroupProgrammingPacketsStatement.release(_stmt)
    }
  }

  /**
   * Each parameter binds to the position matching its order in the signature, from 1 to 5. Every
   * null binds SQL NULL. Reordering the parameters requires the same change in the statement's
   * SQL, or values would land in the wrong columns.
   */
  public override fun updateCachedPrgPacketData(
    packetData: String?,
    lLockId: String?,
    timestamp: String?,
    serial: String?,
    lockGroupId: String?
  ): Unit {
    database.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = updateCachedPrgPacketDataStatement.acquire()
    var _argIndex: Int = 1
    if (packetData == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, packetData)
    }
    // Position 2 takes the llock id, before the timestamp. This order differs from the cached
    // packet's constructor order.
    _argIndex = 2
    if (lLockId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lLockId)
    }
    _argIndex = 3
    if (timestamp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, timestamp)
    }
    // The serial and lock group come last, at positions 4 and 5. updateCachedPrgPacket uses the
    // same positions for its key values.
    _argIndex = 4
    if (serial == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, serial)
    }
    _argIndex = 5
    if (lockGroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockGroupId)
    }
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      updateCachedPrgPacketDataStatement.release(_stmt)
    }
  }

  /**
   * Called directly, or from upsertCachedPrgPacket inside that method's transaction, in which case
   * this transaction nests and commits only with the outer one.
   */
  public override fun updateCachedPrgPacket(
    cachedTimestamp: String?,
    cachedVersion: Int,
    requestTypeMask: Int,
    cachedSerial: String?,
    lockGroupId: String?
  ): Unit {
    database.assertNotSuspendingTransaction()
    // This method acquires updateCachedPrgPacketStatement, so the SQL it runs is the one that statement
    // holds.
    val _stmt: SupportSQLiteStatement = updateCachedPrgPacketStatement.acquire()
    var _argIndex: Int = 1
    if (cachedTimestamp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, cachedTimestamp)
    }
    _argIndex = 2
    // Version and mask are non-null Ints here, so they have no null branch. Callers holding
    // nullable values must convert them first, as upsertCachedPrgPacket does with !!.
    _stmt.bindLong(_argIndex, cachedVersion.toLong())
    _argIndex = 3
    _stmt.bindLong(_argIndex, requestTypeMask.toLong())
    _argIndex = 4
    if (cachedSerial == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, cachedSerial)
    }
    _argIndex = 5
    if (lockGroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockGroupId)
    }
    database.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      database.setTransactionSuccessful()
    }
    finally {
      database.endTransaction()
      updateCachedPrgPacketStatement.release(_stmt)
    }
  }

  /**
   * Returns every key packet, with higher ids first. For example, ids 1, 2 and 3 come back as 3,
   * 2, 1. An empty table gives an empty list.
   */
  public override fun getAllKeyPackets(): List<KeyPacket> {
    // The second argument is the placeholder count. It is 0 here because the SQL has no ?
    // placeholders.
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM  keypackets ORDER BY id desc", 0)
    database.assertNotSuspendingTransaction()
    // false asks Room not to copy the cursor into memory first. null means no cancellation signal.
    // The cursor reads directly from the database.
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      // Each lookup throws IllegalArgumentException if the column is missing from the result. That
      // happens before any row is read, and the finally block still closes the cursor.
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfLnkeyId: Int = getColumnIndexOrThrow(_cursor, "lnkey_id")
      val _cursorIndexOfPacketData: Int = getColumnIndexOrThrow(_cursor, "packetdata")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      // The list is presized to the cursor's row count, so it does not grow while rows are added.
      val _result: MutableList<KeyPacket> = ArrayList<KeyPacket>(_cursor.getCount())
      // The cursor starts before the first row. Each moveToNext advances one row and returns false
      // after the last.
      while (_cursor.moveToNext()) {
        val _item: KeyPacket
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        val _tmpLnkeyId: String?
        if (_cursor.isNull(_cursorIndexOfLnkeyId)) {
          _tmpLnkeyId = null
        } else {
          _tmpLnkeyId = _cursor.getString(_cursorIndexOfLnkeyId)
        }
        val _tmpPacketData: String?
        if (_cursor.isNull(_cursorIndexOfPacketData)) {
          _tmpPacketData = null
        } else {
          _tmpPacketData = _cursor.getString(_cursorIndexOfPacketData)
        }
        // The constructor takes the four data columns in this order. id is not a constructor
        // argument, so it is assigned afterwards.
        _item = KeyPacket(_tmpLockGroupId,_tmpTimestamp,_tmpLnkeyId,_tmpPacketData)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        // id is null only if the stored id column is NULL. Otherwise it is read as an Int.
        _item.id = _tmpId
        _result.add(_item)
      }
      return _result
    }
    finally {
      // The cursor is closed first. Then the query is released back to Room's pool, after which
      // this method must not touch _statement.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The bound id is a LIKE pattern. SQLite's LIKE ignores ASCII letter case and treats % and _ as
   * wildcards. A null argument binds NULL, and NULL LIKE anything matches no row, so the method
   * returns null. With several matches, the first row the cursor yields is returned; the query has
   * no ORDER BY.
   */
  public override fun getKeyPacketByLockGroupId(lockGroupId: String?): KeyPacket? {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM keypackets WHERE lockgroup_id LIKE ?", 1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfLnkeyId: Int = getColumnIndexOrThrow(_cursor, "lnkey_id")
      val _cursorIndexOfPacketData: Int = getColumnIndexOrThrow(_cursor, "packetdata")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: KeyPacket?
      if (_cursor.moveToFirst()) {
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        val _tmpLnkeyId: String?
        if (_cursor.isNull(_cursorIndexOfLnkeyId)) {
          _tmpLnkeyId = null
        } else {
          _tmpLnkeyId = _cursor.getString(_cursorIndexOfLnkeyId)
        }
        val _tmpPacketData: String?
        if (_cursor.isNull(_cursorIndexOfPacketData)) {
          _tmpPacketData = null
        } else {
          _tmpPacketData = _cursor.getString(_cursorIndexOfPacketData)
        }
        _result = KeyPacket(_tmpLockGroupId,_tmpTimestamp,_tmpLnkeyId,_tmpPacketData)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _result.id = _tmpId
      } else {
        _result = null
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * This count uses = rather than LIKE, so it compares exactly. COUNT(lockgroup_id) counts only
   * non-NULL values. Example: two rows with "A" and one with "B" give 2 for "A". A null argument
   * matches nothing and gives 0.
   */
  public override fun countKeyPackets(lockGroupId: String?): Int {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT COUNT(lockgroup_id) FROM keypackets WHERE lockgroup_id = ?",
        1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _result: Int
      // An aggregate without GROUP BY always yields one row, so the 0 fallback applies only if the
      // cursor is empty anyway.
      if (_cursor.moveToFirst()) {
        // Index 0 is used because the query selects a single column.
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Larger set_as_favourite_at values come first. For example, rows holding 300, 0 and 120 are
   * returned as 300, 120, 0. Rows with equal values come back in no defined order.
   */
  public override fun getAllLockGroups(): List<LockGroup> {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM lockgroup ORDER BY set_as_favourite_at desc", 0)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfFnkeyId: Int = getColumnIndexOrThrow(_cursor, "fnkeyid")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfCode: Int = getColumnIndexOrThrow(_cursor, "code")
      val _cursorIndexOfPersonFirstname: Int = getColumnIndexOrThrow(_cursor, "person_firstname")
      val _cursorIndexOfPersonLastname: Int = getColumnIndexOrThrow(_cursor, "person_lastname")
      val _cursorIndexOfLgName: Int = getColumnIndexOrThrow(_cursor, "lg_name")
      val _cursorIndexOfLgContactPerson: Int = getColumnIndexOrThrow(_cursor, "lg_contact_person")
      val _cursorIndexOfLgProgrammingAdmin: Int = getColumnIndexOrThrow(_cursor,
          "lg_programming_admin")
      val _cursorIndexOfMepinUrl: Int = getColumnIndexOrThrow(_cursor, "mepin_url")
      val _cursorIndexOfServerPublickey: Int = getColumnIndexOrThrow(_cursor,
          "server_publickey")
      val _cursorIndexOfMgrserverPublickey: Int = getColumnIndexOrThrow(_cursor,
          "mgrserver_publickey")
      val _cursorIndexOfAuthorizerUrl: Int = getColumnIndexOrThrow(_cursor,
          "authorizer_url")
      val _cursorIndexOfSetAsFavouriteAt: Int = getColumnIndexOrThrow(_cursor,
          "set_as_favourite_at")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      // activationCode and id are not constructor arguments. They are assigned on the built
      // LockGroup after it is created.
      val _cursorIndexOfActivationCode: Int = getColumnIndexOrThrow(_cursor, "activationCode")
      val _result: MutableList<LockGroup> = ArrayList<LockGroup>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: LockGroup
        val _tmpFnkeyId: String?
        if (_cursor.isNull(_cursorIndexOfFnkeyId)) {
          _tmpFnkeyId = null
        } else {
          _tmpFnkeyId = _cursor.getString(_cursorIndexOfFnkeyId)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpCode: String?
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode)
        }
        val _tmpPersonFirstname: String?
        if (_cursor.isNull(_cursorIndexOfPersonFirstname)) {
          _tmpPersonFirstname = null
        } else {
          _tmpPersonFirstname = _cursor.getString(_cursorIndexOfPersonFirstname)
        }
        val _tmpPersonLastname: String?
        if (_cursor.isNull(_cursorIndexOfPersonLastname)) {
          _tmpPersonLastname = null
        } else {
          _tmpPersonLastname = _cursor.getString(_cursorIndexOfPersonLastname)
        }
        val _tmpLgName: String?
        if (_cursor.isNull(_cursorIndexOfLgName)) {
          _tmpLgName = null
        } else {
          _tmpLgName = _cursor.getString(_cursorIndexOfLgName)
        }
        val _tmpLgContactPerson: String?
        if (_cursor.isNull(_cursorIndexOfLgContactPerson)) {
          _tmpLgContactPerson = null
        } else {
          _tmpLgContactPerson = _cursor.getString(_cursorIndexOfLgContactPerson)
        }
        val _tmpLgProgrammingAdmin: String?
        if (_cursor.isNull(_cursorIndexOfLgProgrammingAdmin)) {
          _tmpLgProgrammingAdmin = null
        } else {
          _tmpLgProgrammingAdmin = _cursor.getString(_cursorIndexOfLgProgrammingAdmin)
        }
        val _tmpMepinUrl: String?
        if (_cursor.isNull(_cursorIndexOfMepinUrl)) {
          _tmpMepinUrl = null
        } else {
          _tmpMepinUrl = _cursor.getString(_cursorIndexOfMepinUrl)
        }
        val _tmpServerPublickey: String?
        if (_cursor.isNull(_cursorIndexOfServerPublickey)) {
          _tmpServerPublickey = null
        } else {
          _tmpServerPublickey = _cursor.getString(_cursorIndexOfServerPublickey)
        }
        val _tmpMgrserverPublickey: String?
        if (_cursor.isNull(_cursorIndexOfMgrserverPublickey)) {
          _tmpMgrserverPublickey = null
        } else {
          _tmpMgrserverPublickey = _cursor.getString(_cursorIndexOfMgrserverPublickey)
        }
        val _tmpAuthorizerUrl: String?
        if (_cursor.isNull(_cursorIndexOfAuthorizerUrl)) {
          _tmpAuthorizerUrl = null
        } else {
          _tmpAuthorizerUrl = _cursor.getString(_cursorIndexOfAuthorizerUrl)
        }
        // The constructor takes a non-null Int here, so the column is read with getInt and has no
        // isNull branch, unlike the other fields.
        val _tmpSetAsFavouriteAt: Int
        _tmpSetAsFavouriteAt = _cursor.getInt(_cursorIndexOfSetAsFavouriteAt)
        // The thirteen constructor arguments follow the order of the column reads above. Inserting
        // a new column in the middle means changing both the read and the constructor call.
        _item = LockGroup(_tmpFnkeyId,_tmpLockGroupId,_tmpCode,_tmpPersonFirstname,_tmpPersonLastname,_tmpLgName,_tmpLgContactPerson,_tmpLgProgrammingAdmin,_tmpMepinUrl,_tmpServerPublickey,_tmpMgrserverPublickey,_tmpAuthorizerUrl,_tmpSetAsFavouriteAt)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        val _tmpActivationCode: String?
        if (_cursor.isNull(_cursorIndexOfActivationCode)) {
          _tmpActivationCode = null
        } else {
          _tmpActivationCode = _cursor.getString(_cursorIndexOfActivationCode)
        }
        // This assignment comes after the constructor, the same as id.
        _item.activationCode = _tmpActivationCode
        _result.add(_item)
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Matches lockgroup_id with the same LIKE rules as getKeyPacketByLockGroupId, and returns the
   * first matching row or null. upsertLockGroup and deleteLockGroupById depend on this single-row
   * result.
   */
  public override fun getLockGroupById(lockGroupId: String?): LockGroup? {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM lockgroup WHERE lockgroup_id LIKE ?", 1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfFnkeyId: Int = getColumnIndexOrThrow(_cursor, "fnkeyid")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfCode: Int = getColumnIndexOrThrow(_cursor, "code")
      val _cursorIndexOfPersonFirstname: Int = getColumnIndexOrThrow(_cursor, "person_firstname")
      val _cursorIndexOfPersonLastname: Int = getColumnIndexOrThrow(_cursor, "person_lastname")
      val _cursorIndexOfLgName: Int = getColumnIndexOrThrow(_cursor, "lg_name")
      val _cursorIndexOfLgContactPerson: Int = getColumnIndexOrThrow(_cursor, "lg_contact_person")
      val _cursorIndexOfLgProgrammingAdmin: Int = getColumnIndexOrThrow(_cursor,
          "lg_programming_admin")
      val _cursorIndexOfMepinUrl: Int = getColumnIndexOrThrow(_cursor, "mepin_url")
      val _cursorIndexOfServerPublickey: Int = getColumnIndexOrThrow(_cursor,
          "server_publickey")
      val _cursorIndexOfMgrserverPublickey: Int = getColumnIndexOrThrow(_cursor,
          "mgrserver_publickey")
      val _cursorIndexOfAuthorizerUrl: Int = getColumnIndexOrThrow(_cursor,
          "authorizer_url")
      val _cursorIndexOfSetAsFavouriteAt: Int = getColumnIndexOrThrow(_cursor,
          "set_as_favourite_at")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfActivationCode: Int = getColumnIndexOrThrow(_cursor, "activationCode")
      // _item is built and then copied into _result, so the null branch below can assign _result
      // directly.
      val _result: LockGroup?
      if (_cursor.moveToFirst()) {
        val _item: LockGroup
        val _tmpFnkeyId: String?
        if (_cursor.isNull(_cursorIndexOfFnkeyId)) {
          _tmpFnkeyId = null
        } else {
          _tmpFnkeyId = _cursor.getString(_cursorIndexOfFnkeyId)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpCode: String?
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode)
        }
        val _tmpPersonFirstname: String?
        if (_cursor.isNull(_cursorIndexOfPersonFirstname)) {
          _tmpPersonFirstname = null
        } else {
          _tmpPersonFirstname = _cursor.getString(_cursorIndexOfPersonFirstname)
        }
        val _tmpPersonLastname: String?
        if (_cursor.isNull(_cursorIndexOfPersonLastname)) {
          _tmpPersonLastname = null
        } else {
          _tmpPersonLastname = _cursor.getString(_cursorIndexOfPersonLastname)
        }
        val _tmpLgName: String?
        if (_cursor.isNull(_cursorIndexOfLgName)) {
          _tmpLgName = null
        } else {
          _tmpLgName = _cursor.getString(_cursorIndexOfLgName)
        }
        val _tmpLgContactPerson: String?
        if (_cursor.isNull(_cursorIndexOfLgContactPerson)) {
          _tmpLgContactPerson = null
        } else {
          _tmpLgContactPerson = _cursor.getString(_cursorIndexOfLgContactPerson)
        }
        val _tmpLgProgrammingAdmin: String?
        if (_cursor.isNull(_cursorIndexOfLgProgrammingAdmin)) {
          _tmpLgProgrammingAdmin = null
        } else {
          _tmpLgProgrammingAdmin = _cursor.getString(_cursorIndexOfLgProgrammingAdmin)
        }
        val _tmpMepinUrl: String?
        if (_cursor.isNull(_cursorIndexOfMepinUrl)) {
          _tmpMepinUrl = null
        } else {
          _tmpMepinUrl = _cursor.getString(_cursorIndexOfMepinUrl)
        }
        val _tmpServerPublickey: String?
        if (_cursor.isNull(_cursorIndexOfServerPublickey)) {
          _tmpServerPublickey = null
        } else {
          _tmpServerPublickey = _cursor.getString(_cursorIndexOfServerPublickey)
        }
        val _tmpMgrserverPublickey: String?
        if (_cursor.isNull(_cursorIndexOfMgrserverPublickey)) {
          _tmpMgrserverPublickey = null
        } else {
          _tmpMgrserverPublickey = _cursor.getString(_cursorIndexOfMgrserverPublickey)
        }
        val _tmpAuthorizerUrl: String?
        if (_cursor.isNull(_cursorIndexOfAuthorizerUrl)) {
          _tmpAuthorizerUrl = null
        } else {
          _tmpAuthorizerUrl = _cursor.getString(_cursorIndexOfAuthorizerUrl)
        }
        val _tmpSetAsFavouriteAt: Int
        // This read behaves the same as in getAllLockGroups: the non-null Int is read with getInt
        // without an isNull check.
        _tmpSetAsFavouriteAt = _cursor.getInt(_cursorIndexOfSetAsFavouriteAt)
        _item = LockGroup(_tmpFnkeyId,_tmpLockGroupId,_tmpCode,_tmpPersonFirstname,_tmpPersonLastname,_tmpLgName,_tmpLgContactPerson,_tmpLgProgrammingAdmin,_tmpMepinUrl,_tmpServerPublickey,_tmpMgrserverPublickey,_tmpAuthorizerUrl,_tmpSetAsFavouriteAt)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        val _tmpActivationCode: String?
        if (_cursor.isNull(_cursorIndexOfActivationCode)) {
          _tmpActivationCode = null
        } else {
          _tmpActivationCode = _cursor.getString(_cursorIndexOfActivationCode)
        }
        _item.activationCode = _tmpActivationCode
        _result = _item
      } else {
        _result = null
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Same exact-match count as countKeyPackets, over the lockgroup table. A null argument matches
   * nothing and gives 0.
   */
  public override fun countLockGroups(lockGroupId: String?): Int {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT COUNT(lockgroup_id) FROM lockgroup WHERE lockgroup_id = ?",
        1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _result: Int
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns all messages, with higher ids first. The list is built the same way as in
   * getAllKeyPackets.
   */
  public override fun getAllMessages(): List<Message> {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM messages ORDER BY id desc", 0)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfMessage: Int = getColumnIndexOrThrow(_cursor, "message")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: MutableList<Message> = ArrayList<Message>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: Message
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        val _tmpMessage: String?
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        // Message is built from timestamp, message text and lock group id, in that order. Its id
        // is set afterwards.
        _item = Message(_tmpTimestamp,_tmpMessage,_tmpLockGroupId)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result.add(_item)
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns every ack whose lockgroup_id matches the LIKE pattern, in whatever order SQLite yields
   * them, since there is no ORDER BY. A null argument matches nothing and gives an empty list.
   */
  public override fun getAckToServerByLockGroupId(lockGroupId: String?): List<AckToServer> {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM  ackstoserver WHERE lockgroup_id LIKE ?", 1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfPacketType: Int = getColumnIndexOrThrow(_cursor, "packettype")
      val _cursorIndexOfTriedToSend: Int = getColumnIndexOrThrow(_cursor, "triedtosend")
      val _cursorIndexOfPacketData: Int = getColumnIndexOrThrow(_cursor, "packetdata")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: MutableList<AckToServer> = ArrayList<AckToServer>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: AckToServer
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        val _tmpPacketType: String?
        if (_cursor.isNull(_cursorIndexOfPacketType)) {
          _tmpPacketType = null
        } else {
          _tmpPacketType = _cursor.getString(_cursorIndexOfPacketType)
        }
        // triedtosend is nullable here, so a NULL column becomes a null Int rather than 0.
        val _tmpTriedToSend: Int?
        if (_cursor.isNull(_cursorIndexOfTriedToSend)) {
          _tmpTriedToSend = null
        } else {
          _tmpTriedToSend = _cursor.getInt(_cursorIndexOfTriedToSend)
        }
        val _tmpPacketData: String?
        if (_cursor.isNull(_cursorIndexOfPacketData)) {
          _tmpPacketData = null
        } else {
          _tmpPacketData = _cursor.getString(_cursorIndexOfPacketData)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        // The five constructor arguments follow the column reads above. The id is set after
        // construction.
        _item = AckToServer(_tmpTimestamp,_tmpPacketType,_tmpTriedToSend,_tmpPacketData,_tmpLockGroupId)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result.add(_item)
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * COUNT(id) over the whole table, with no filter by lock group. Rows with a NULL id would not be
   * counted.
   */
  public override fun countAckToServer(): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(id) FROM ackstoserver", 0)
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _result: Int
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Both arguments are LIKE patterns, and both must match. A null for either binds NULL, so
   * nothing matches and the result is null. upsertLockGroupProgrammingPacket uses this lookup to
   * reuse an existing row's id.
   */
  public override fun getLockGroupProgrammingPacket(lockGroupId: String?, packetData: String?):
      LockGroupProgrammingPacket? {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM lockgroupprogrammingpackets WHERE lockgroup_id LIKE ? and packetdata LIKE ?",
        2)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    // Packet data goes to position 2 because it is the second placeholder in the WHERE clause,
    // after lockgroup_id.
    _argIndex = 2
    if (packetData == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, packetData)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfPacketType: Int = getColumnIndexOrThrow(_cursor, "packettype")
      val _cursorIndexOfPacketData: Int = getColumnIndexOrThrow(_cursor, "packetdata")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: LockGroupProgrammingPacket?
      if (_cursor.moveToFirst()) {
        val _item: LockGroupProgrammingPacket
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpPacketType: String?
        if (_cursor.isNull(_cursorIndexOfPacketType)) {
          _tmpPacketType = null
        } else {
          _tmpPacketType = _cursor.getString(_cursorIndexOfPacketType)
        }
        val _tmpPacketData: String?
        if (_cursor.isNull(_cursorIndexOfPacketData)) {
          _tmpPacketData = null
        } else {
          _tmpPacketData = _cursor.getString(_cursorIndexOfPacketData)
        }
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        // The constructor order is lock group, packet type, packet data, timestamp. This differs
        // from the order of the column reads, which start with lock group and end with id.
        _item = LockGroupProgrammingPacket(_tmpLockGroupId,_tmpPacketType,_tmpPacketData,_tmpTimestamp)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result = _item
      } else {
        _result = null
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns every programming packet whose lockgroup_id matches the LIKE pattern, with no defined
   * order. A null argument gives an empty list.
   */
  public override fun getLockGroupProgrammingPacketsByLockGroupId(lockGroupId: String?):
      List<LockGroupProgrammingPacket> {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM lockgroupprogrammingpackets WHERE lockgroup_id LIKE ?",
        1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfPacketType: Int = getColumnIndexOrThrow(_cursor, "packettype")
      val _cursorIndexOfPacketData: Int = getColumnIndexOrThrow(_cursor, "packetdata")
      val _cursorIndexOfTimestamp: Int = getColumnIndexOrThrow(_cursor, "timestamp")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: MutableList<LockGroupProgrammingPacket> = ArrayList<LockGroupProgrammingPacket>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: LockGroupProgrammingPacket
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpPacketType: String?
        if (_cursor.isNull(_cursorIndexOfPacketType)) {
          _tmpPacketType = null
        } else {
          _tmpPacketType = _cursor.getString(_cursorIndexOfPacketType)
        }
        val _tmpPacketData: String?
        if (_cursor.isNull(_cursorIndexOfPacketData)) {
          _tmpPacketData = null
        } else {
          _tmpPacketData = _cursor.getString(_cursorIndexOfPacketData)
        }
        val _tmpTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp)
        }
        _item = LockGroupProgrammingPacket(_tmpLockGroupId,_tmpPacketType,_tmpPacketData,_tmpTimestamp)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result.add(_item)
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The parameters arrive as serial then lock group, but the WHERE clause filters lockgroup_id
   * first. The lock group is therefore bound to position 1 and the serial to position 2. Swapping
   * these bindings would look for the serial in the lock group column.
   */
  public override fun getCachedPrgPacket(serial: String?, lockGroup: String?): CachedPrgPacket? {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM cachedprgpackets WHERE lockgroup_id LIKE ? and cachedserial LIKE ?",
        2)
    var _argIndex: Int = 1
    if (lockGroup == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroup)
    }
    _argIndex = 2
    if (serial == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, serial)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfCachedTimestamp: Int = getColumnIndexOrThrow(_cursor,
          "cachedtimestamp")
      val _cursorIndexOfCachedSerial: Int = getColumnIndexOrThrow(_cursor, "cachedserial")
      val _cursorIndexOfCachedVersion: Int = getColumnIndexOrThrow(_cursor, "cachedversion")
      val _cursorIndexOfCachedPacketData: Int = getColumnIndexOrThrow(_cursor,
          "cachedpacketdata")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfRequestTypeMask: Int = getColumnIndexOrThrow(_cursor,
          "requesttypemask")
      // The column name llockId is mixed case and must match the stored schema exactly for
      // getColumnIndexOrThrow to find it.
      val _cursorIndexOfLlockId: Int = getColumnIndexOrThrow(_cursor, "llockId")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: CachedPrgPacket?
      if (_cursor.moveToFirst()) {
        val _item: CachedPrgPacket
        val _tmpCachedTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfCachedTimestamp)) {
          _tmpCachedTimestamp = null
        } else {
          _tmpCachedTimestamp = _cursor.getString(_cursorIndexOfCachedTimestamp)
        }
        val _tmpCachedSerial: String?
        if (_cursor.isNull(_cursorIndexOfCachedSerial)) {
          _tmpCachedSerial = null
        } else {
          _tmpCachedSerial = _cursor.getString(_cursorIndexOfCachedSerial)
        }
        // Version and request mask are nullable Ints. NULL columns become null, and
        // upsertCachedPrgPacket's !! throws on those values only when an update is needed.
        val _tmpCachedVersion: Int?
        if (_cursor.isNull(_cursorIndexOfCachedVersion)) {
          _tmpCachedVersion = null
        } else {
          _tmpCachedVersion = _cursor.getInt(_cursorIndexOfCachedVersion)
        }
        val _tmpCachedPacketData: String?
        if (_cursor.isNull(_cursorIndexOfCachedPacketData)) {
          _tmpCachedPacketData = null
        } else {
          _tmpCachedPacketData = _cursor.getString(_cursorIndexOfCachedPacketData)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpRequestTypeMask: Int?
        if (_cursor.isNull(_cursorIndexOfRequestTypeMask)) {
          _tmpRequestTypeMask = null
        } else {
          _tmpRequestTypeMask = _cursor.getInt(_cursorIndexOfRequestTypeMask)
        }
        val _tmpLlockId: String?
        if (_cursor.isNull(_cursorIndexOfLlockId)) {
          _tmpLlockId = null
        } else {
          _tmpLlockId = _cursor.getString(_cursorIndexOfLlockId)
        }
        // The seven constructor arguments follow the order of the column reads above. The id is
        // assigned after construction.
        _item = CachedPrgPacket(_tmpCachedTimestamp,_tmpCachedSerial,_tmpCachedVersion,_tmpCachedPacketData,_tmpLockGroupId,_tmpRequestTypeMask,_tmpLlockId)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result = _item
      } else {
        _result = null
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns every cached packet whose lockgroup_id matches the LIKE pattern, in no defined order.
   * Each row is built the same way as in getCachedPrgPacket.
   */
  public override fun getCachedPrgPacketsByLockGroupId(lockGroupId: String?): List<CachedPrgPacket>
      {
    val _statement: RoomSQLiteQuery =
        RoomSQLiteQuery.acquire("SELECT * FROM cachedprgpackets WHERE lockgroup_id LIKE ?", 1)
    var _argIndex: Int = 1
    if (lockGroupId == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockGroupId)
    }
    database.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(database, _statement, false, null)
    try {
      val _cursorIndexOfCachedTimestamp: Int = getColumnIndexOrThrow(_cursor,
          "cachedtimestamp")
      val _cursorIndexOfCachedSerial: Int = getColumnIndexOrThrow(_cursor, "cachedserial")
      val _cursorIndexOfCachedVersion: Int = getColumnIndexOrThrow(_cursor, "cachedversion")
      val _cursorIndexOfCachedPacketData: Int = getColumnIndexOrThrow(_cursor,
          "cachedpacketdata")
      val _cursorIndexOfLockGroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfRequestTypeMask: Int = getColumnIndexOrThrow(_cursor,
          "requesttypemask")
      val _cursorIndexOfLlockId: Int = getColumnIndexOrThrow(_cursor, "llockId")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: MutableList<CachedPrgPacket> = ArrayList<CachedPrgPacket>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: CachedPrgPacket
        val _tmpCachedTimestamp: String?
        if (_cursor.isNull(_cursorIndexOfCachedTimestamp)) {
          _tmpCachedTimestamp = null
        } else {
          _tmpCachedTimestamp = _cursor.getString(_cursorIndexOfCachedTimestamp)
        }
        val _tmpCachedSerial: String?
        if (_cursor.isNull(_cursorIndexOfCachedSerial)) {
          _tmpCachedSerial = null
        } else {
          _tmpCachedSerial = _cursor.getString(_cursorIndexOfCachedSerial)
        }
        val _tmpCachedVersion: Int?
        if (_cursor.isNull(_cursorIndexOfCachedVersion)) {
          _tmpCachedVersion = null
        } else {
          _tmpCachedVersion = _cursor.getInt(_cursorIndexOfCachedVersion)
        }
        val _tmpCachedPacketData: String?
        if (_cursor.isNull(_cursorIndexOfCachedPacketData)) {
          _tmpCachedPacketData = null
        } else {
          _tmpCachedPacketData = _cursor.getString(_cursorIndexOfCachedPacketData)
        }
        val _tmpLockGroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockGroupId)) {
          _tmpLockGroupId = null
        } else {
          _tmpLockGroupId = _cursor.getString(_cursorIndexOfLockGroupId)
        }
        val _tmpRequestTypeMask: Int?
        if (_cursor.isNull(_cursorIndexOfRequestTypeMask)) {
          _tmpRequestTypeMask = null
        } else {
          _tmpRequestTypeMask = _cursor.getInt(_cursorIndexOfRequestTypeMask)
        }
        val _tmpLlockId: String?
        if (_cursor.isNull(_cursorIndexOfLlockId)) {
          _tmpLlockId = null
        } else {
          _tmpLlockId = _cursor.getString(_cursorIndexOfLlockId)
        }
        _item = CachedPrgPacket(_tmpCachedTimestamp,_tmpCachedSerial,_tmpCachedVersion,_tmpCachedPacketData,_tmpLockGroupId,_tmpRequestTypeMask,_tmpLlockId)
        val _tmpId: Int?
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId)
        }
        _item.id = _tmpId
        _result.add(_item)
      }
      return _result
    }
    finally {
      _cursor.close()
      _statement.release()
    }
  }

  public companion object {
    /**
     * Returns an empty list, so callers receive no additional classes for this DAO.
     */
    public fun getDependencies(): List<Class<*>> = emptyList()
  }
}
