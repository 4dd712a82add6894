/*
 * Stores and reads three kinds of rows in a Room database: verify responses, user info records and
 * a signing key pair. Each adapter and shared statement is built once in the init block and
 * reused. The insert, update and delete methods each wrap one of them in a transaction, while the
 * getters bind LIKE patterns into pooled queries and map the first cursor row back to an entity.
 * The two upsert methods tie these together: they look up a stored row, copy its id onto the new
 * item, try an ignoring insert and fall back to an update when that insert returns -1, all inside
 * one outer transaction.
 */
package com.evraren.mobile.sdk.data.database.c

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.Jwt
import com.evraren.mobile.sdk.data.database.c.SigningKeyDao.SigningKeys as SigningKey
import com.evraren.mobile.sdk.data.database.entity.UserInfoEntity as UserInfo
import com.evraren.mobile.sdk.data.database.entity.VerifyResponseEntity as VerifyResponse

@Suppress("UNCHECKED_CAST")
internal class VerifyDataDaoImpl(
  private val __db: RoomDatabase
) : VerifyDataDao {
  /**
   * Writes a VerifyResponse with INSERT OR IGNORE, so a row that breaks a constraint is skipped
   * and insertAndReturnId reports -1 instead of throwing; upsertVerifyResponse depends on that -1.
   */
  private val __insertionAdapterOfVerifyResponse: EntityInsertionAdapter<VerifyResponse>

  /**
   * Writes the key pair with INSERT OR REPLACE, so a conflicting row is overwritten rather than
   * skipped; signing keys have no update adapter.
   */
  private val __insertionAdapterOfSigningKey: EntityInsertionAdapter<SigningKey>

  /**
   * Ignoring insert for user info, used like the verify response one: -1 means the row was
   * skipped.
   */
  private val __insertionAdapterOfUserInfo: EntityInsertionAdapter<UserInfo>

  /**
   * Rewrites every column of the row whose id equals the entity's id; an entity with a null id
   * matches no row, because id = NULL is never true in SQL.
   */
  private val __updateAdapterOfVerifyResponse: EntityDeletionOrUpdateAdapter<VerifyResponse>

  private val __updateAdapterOfUserInfo: EntityDeletionOrUpdateAdapter<UserInfo>

  /**
   * One compiled DELETE reused across calls; each use pairs acquire with release.
   */
  private val __preparedStmtOfDeleteUserInfo: SharedSQLiteStatement

  private val __preparedStmtOfDeleteVerifyResponse: SharedSQLiteStatement

  /**
   * Builds every adapter and shared statement once per DAO instance; Room compiles each SQL string
   * when the statement is first acquired.
   */
  init {
    this.__insertionAdapterOfVerifyResponse = object : EntityInsertionAdapter<VerifyResponse>(__db) {
      // Column order fixes the bind indexes below: slot 1 is access_token through slot 10
      // jwt_idLegalPerson, with the four jwt_ columns holding the embedded Jwt flattened into the
      // same row.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `verify_response` (`access_token`,`expires_in`,`token_type`,`authorizer_url`,`lockgroup_id`,`id`,`jwt_accountType`,`jwt_commonName`,`jwt_identifier`,`jwt_idLegalPerson`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VerifyResponse) {
        if (entity.accessToken == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.accessToken!!)
        }
        // expiresIn is an Int widened to a long for binding; getVerifyResponse reads it back with
        // getInt.
        statement.bindLong(2, entity.expiresIn.toLong())
        if (entity.tokenType == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.tokenType!!)
        }
        if (entity.authorizerUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.authorizerUrl!!)
        }
        if (entity.lockgroupId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.lockgroupId!!)
        }
        if (entity.id == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.id!!.toLong())
        }
        // Held in a local so the null check and the four reads all use the same Jwt object.
        val _tmpJwt: Jwt? = entity.jwt
        if (_tmpJwt != null) {
          if (_tmpJwt.accountType == null) {
            statement.bindNull(7)
          } else {
            statement.bindString(7, _tmpJwt.accountType!!)
          }
          if (_tmpJwt.commonName == null) {
            statement.bindNull(8)
          } else {
            statement.bindString(8, _tmpJwt.commonName!!)
          }
          if (_tmpJwt.identifier == null) {
            statement.bindNull(9)
          } else {
            statement.bindString(9, _tmpJwt.identifier!!)
          }
          statement.bindLong(10, _tmpJwt.idLegalPerson.toLong())
        } else {
          // A missing Jwt is stored as NULL in all four jwt_ columns; getVerifyResponse turns that
          // all-NULL pattern back into a null Jwt.
          statement.bindNull(7)
          statement.bindNull(8)
          statement.bindNull(9)
          statement.bindNull(10)
        }
      }
    }
    this.__insertionAdapterOfSigningKey = object : EntityInsertionAdapter<SigningKey>(__db) {
      // Three slots: public key, private key, then id. getSigningKey reads only the row with id 0,
      // so a key saved under another id is never returned by this DAO.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signing_keys` (`public_key`,`private_key`,`id`) VALUES (?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: SigningKey) {
        if (entity.publicKey == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.publicKey!!)
        }
        if (entity.privateKey == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, entity.privateKey!!)
        }
        statement.bindLong(3, entity.id.toLong())
      }
    }
    this.__insertionAdapterOfUserInfo = object : EntityInsertionAdapter<UserInfo>(__db) {
      // Six slots in this order: common_name, id_account, user_name, authorizer_url, lockgroup_id,
      // id.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `user_info` (`common_name`,`id_account`,`user_name`,`authorizer_url`,`lockgroup_id`,`id`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: UserInfo) {
        if (entity.commonName == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.commonName!!)
        }
        // idAccount is a non-null Int and is always bound as a number, unlike the nullable id in
        // slot 6.
        statement.bindLong(2, entity.idAccount.toLong())
        if (entity.userName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.userName!!)
        }
        if (entity.authorizerUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.authorizerUrl!!)
        }
        if (entity.lockgroupId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.lockgroupId!!)
        }
        if (entity.id == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.id!!.toLong())
        }
      }
    }
    this.__updateAdapterOfVerifyResponse = object : EntityDeletionOrUpdateAdapter<VerifyResponse>(__db) {
      // Slots 1 to 10 match the insert statement and slot 11 is the WHERE key; OR REPLACE lets
      // SQLite delete another row that the new values would collide with instead of aborting.
      protected override fun createQuery(): String = "UPDATE OR REPLACE `verify_response` SET `access_token` = ?,`expires_in` = ?,`token_type` = ?,`authorizer_url` = ?,`lockgroup_id` = ?,`id` = ?,`jwt_accountType` = ?,`jwt_commonName` = ?,`jwt_identifier` = ?,`jwt_idLegalPerson` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VerifyResponse) {
        if (entity.accessToken == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.accessToken!!)
        }
        statement.bindLong(2, entity.expiresIn.toLong())
        if (entity.tokenType == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.tokenType!!)
        }
        if (entity.authorizerUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.authorizerUrl!!)
        }
        if (entity.lockgroupId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.lockgroupId!!)
        }
        if (entity.id == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.id!!.toLong())
        }
        val _tmpJwt: Jwt? = entity.jwt
        if (_tmpJwt != null) {
          if (_tmpJwt.accountType == null) {
            statement.bindNull(7)
          } else {
            statement.bindString(7, _tmpJwt.accountType!!)
          }
          if (_tmpJwt.commonName == null) {
            statement.bindNull(8)
          } else {
            statement.bindString(8, _tmpJwt.commonName!!)
          }
          if (_tmpJwt.identifier == null) {
            statement.bindNull(9)
          } else {
            statement.bindString(9, _tmpJwt.identifier!!)
          }
          statement.bindLong(10, _tmpJwt.idLegalPerson.toLong())
        } else {
          statement.bindNull(7)
          statement.bindNull(8)
          statement.bindNull(9)
          statement.bindNull(10)
        }
        // Slot 11 repeats slot 6, so the row is found by its own id and SET id = ? leaves the key
        // unchanged. Example: id 7 binds 7 twice and rewrites row 7 only.
        if (entity.id == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, entity.id!!.toLong())
        }
      }
    }
    this.__updateAdapterOfUserInfo = object : EntityDeletionOrUpdateAdapter<UserInfo>(__db) {
      // Same shape as the verify response update: slots 1 to 6 carry the new values and slot 7 is
      // the WHERE id.
      protected override fun createQuery(): String = "UPDATE OR REPLACE `user_info` SET `common_name` = ?,`id_account` = ?,`user_name` = ?,`authorizer_url` = ?,`lockgroup_id` = ?,`id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: UserInfo) {
        if (entity.commonName == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.commonName!!)
        }
        statement.bindLong(2, entity.idAccount.toLong())
        if (entity.userName == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.userName!!)
        }
        if (entity.authorizerUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.authorizerUrl!!)
        }
        if (entity.lockgroupId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.lockgroupId!!)
        }
        if (entity.id == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, entity.id!!.toLong())
        }
        if (entity.id == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, entity.id!!.toLong())
        }
      }
    }
    // Removes all user_info rows of one lock group; deleteUserInfo binds the value on each call.
    this.__preparedStmtOfDeleteUserInfo = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM user_info WHERE lockgroup_id = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteVerifyResponse = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM verify_response WHERE lockgroup_id = ?"
        return _query
      }
    }
  }

  /**
   * Returns the new row id, or -1 when INSERT OR IGNORE skipped the row because it hit a
   * constraint.
   */
  public override fun insertVerifyResponse(item: VerifyResponse): Long {
    // Room's check that this blocking call is not made while a suspending transaction holds the
    // database.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfVerifyResponse.insertAndReturnId(item)
      // Marks the transaction for commit; if the insert throws, this is skipped and the
      // endTransaction in finally rolls the work back.
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Returns nothing: with INSERT OR REPLACE a conflicting key row is overwritten, so there is no
   * skipped case to report.
   */
  public override fun insertSigningKey(signingKey: SigningKey): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      __insertionAdapterOfSigningKey.insert(signingKey)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Same pattern as insertVerifyResponse: the new row id, or -1 when the ignoring insert skipped
   * the row.
   */
  public override fun insertUserInfo(item: UserInfo): Long {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfUserInfo.insertAndReturnId(item)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  public override fun updateVerifyResponse(item: VerifyResponse): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // handle binds the entity and runs the UPDATE; the count of changed rows it returns is
      // dropped here.
      __updateAdapterOfVerifyResponse.handle(item)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun updateUserInfo(item: UserInfo): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      __updateAdapterOfUserInfo.handle(item)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * The lookup, insert and possible update below each open a nested transaction, and they all
   * commit together when this outer one ends successfully, or roll back together if any step
   * throws.
   */
  public override fun upsertVerifyResponse(item: VerifyResponse): Unit {
    __db.beginTransaction()
    try {
      // Reuse the id of the stored row for this authorizer, so a failed insert falls back to an update
      val _existing: VerifyResponse? = getVerifyResponse(item.authorizerUrl)
      // The item passed in is changed: its id becomes the stored row's id, or stays as given when
      // nothing matches. Example: a stored row with id 3 for the same URL makes item.id 3; if the
      // insert is then ignored it returns -1 and the update rewrites row 3.
      if (_existing != null) {
        item.id = _existing.id
      }
      // -1 is the only signal that the insert was skipped; any other value is the new row id, and
      // then no update runs.
      if (insertVerifyResponse(item) == -1L) {
        updateVerifyResponse(item)
      }
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * lockGroupId only narrows the lookup, while the written row keeps item.lockgroupId; a later
   * call finds this row only when the two values agree.
   */
  public override fun upsertUserInfo(item: UserInfo, lockGroupId: String): Unit {
    __db.beginTransaction()
    try {
      // Reuse the id of the stored row for this authorizer and lock group, so a failed insert falls back to an update
      val _existing: UserInfo? = getUserInfo(item.authorizerUrl, lockGroupId)
      if (_existing != null) {
        item.id = _existing.id
      }
      // Same fallback as upsertVerifyResponse: a -1 from the ignored insert sends the item, now
      // carrying the stored id, to updateUserInfo.
      if (insertUserInfo(item) == -1L) {
        updateUserInfo(item)
      }
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * A null lockgroupId binds NULL, and lockgroup_id = NULL is never true, so nothing is deleted;
   * any other value deletes all user_info rows with exactly that lock group.
   */
  public override fun deleteUserInfo(lockgroupId: String?): Unit {
    __db.assertNotSuspendingTransaction()
    // The shared statement is taken before the transaction and handed back in finally after it
    // ends, so it is released even when the delete throws.
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteUserInfo.acquire()
    var _argIndex: Int = 1
    if (lockgroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockgroupId)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteUserInfo.release(_stmt)
    }
  }

  /**
   * Same steps as deleteUserInfo, on the verify_response table; a null id deletes nothing here
   * too.
   */
  public override fun deleteVerifyResponse(lockgroupId: String?): Unit {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteVerifyResponse.acquire()
    var _argIndex: Int = 1
    if (lockgroupId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindString(_argIndex, lockgroupId)
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfDeleteVerifyResponse.release(_stmt)
    }
  }

  /**
   * The argument is a LIKE pattern, so % and _ in it match any run of characters or any single
   * character, and SQLite's LIKE ignores ASCII case; a null pattern matches no row and the method
   * returns null.
   */
  public override fun getVerifyResponse(authorizerUrlPattern: String?): VerifyResponse? {
    val _sql: String = "SELECT * FROM verify_response WHERE authorizer_url LIKE ?"
    // Pooled query object with one bind slot; the release in finally returns it to the pool.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    if (authorizerUrlPattern == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, authorizerUrlPattern)
    }
    __db.assertNotSuspendingTransaction()
    // The cursor is read in place without copying and without a cancellation signal; finally
    // closes it.
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // Indexes are looked up by column name, so the mapping does not depend on the column order
      // of SELECT *; a missing column throws IllegalArgumentException.
      val _cursorIndexOfAccessToken: Int = getColumnIndexOrThrow(_cursor, "access_token")
      val _cursorIndexOfExpiresIn: Int = getColumnIndexOrThrow(_cursor, "expires_in")
      val _cursorIndexOfTokenType: Int = getColumnIndexOrThrow(_cursor, "token_type")
      val _cursorIndexOfAuthorizerUrl: Int = getColumnIndexOrThrow(_cursor, "authorizer_url")
      val _cursorIndexOfLockgroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfJwtAccountType: Int = getColumnIndexOrThrow(_cursor, "jwt_accountType")
      val _cursorIndexOfJwtCommonName: Int = getColumnIndexOrThrow(_cursor, "jwt_commonName")
      val _cursorIndexOfJwtIdentifier: Int = getColumnIndexOrThrow(_cursor, "jwt_identifier")
      val _cursorIndexOfJwtIdLegalPerson: Int = getColumnIndexOrThrow(_cursor, "jwt_idLegalPerson")
      // Only the first row is mapped; with several matches and no ORDER BY, SQLite decides which
      // row comes first.
      val _result: VerifyResponse?
      if (_cursor.moveToFirst()) {
        val _tmpAccessToken: String?
        if (_cursor.isNull(_cursorIndexOfAccessToken)) {
          _tmpAccessToken = null
        } else {
          _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken)
        }
        val _tmpExpiresIn: Int
        _tmpExpiresIn = _cursor.getInt(_cursorIndexOfExpiresIn)
        val _tmpTokenType: String?
        if (_cursor.isNull(_cursorIndexOfTokenType)) {
          _tmpTokenType = null
        } else {
          _tmpTokenType = _cursor.getString(_cursorIndexOfTokenType)
        }
        val _tmpAuthorizerUrl: String?
        if (_cursor.isNull(_cursorIndexOfAuthorizerUrl)) {
          _tmpAuthorizerUrl = null
        } else {
          _tmpAuthorizerUrl = _cursor.getString(_cursorIndexOfAuthorizerUrl)
        }
        val _tmpLockgroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockgroupId)) {
          _tmpLockgroupId = null
        } else {
          _tmpLockgroupId = _cursor.getString(_cursorIndexOfLockgroupId)
        }
        // The Jwt counts as absent only when all four jwt_ columns are NULL, which is the pattern
        // the insert writes for a null Jwt; one non-null column is enough to build it.
        val _tmpJwt: Jwt?
        if (_cursor.isNull(_cursorIndexOfJwtAccountType) && _cursor.isNull(_cursorIndexOfJwtCommonName)
            && _cursor.isNull(_cursorIndexOfJwtIdentifier)
            && _cursor.isNull(_cursorIndexOfJwtIdLegalPerson)) {
          _tmpJwt = null
        } else {
          val _tmpAccountType: String?
          if (_cursor.isNull(_cursorIndexOfJwtAccountType)) {
            _tmpAccountType = null
          } else {
            _tmpAccountType = _cursor.getString(_cursorIndexOfJwtAccountType)
          }
          val _tmpCommonName: String?
          if (_cursor.isNull(_cursorIndexOfJwtCommonName)) {
            _tmpCommonName = null
          } else {
            _tmpCommonName = _cursor.getString(_cursorIndexOfJwtCommonName)
          }
          val _tmpIdentifier: String?
          if (_cursor.isNull(_cursorIndexOfJwtIdentifier)) {
            _tmpIdentifier = null
          } else {
            _tmpIdentifier = _cursor.getString(_cursorIndexOfJwtIdentifier)
          }
          val _tmpIdLegalPerson: Int
          _tmpIdLegalPerson = _cursor.getInt(_cursorIndexOfJwtIdLegalPerson)
          _tmpJwt = Jwt(_tmpAccountType!!,_tmpCommonName!!,_tmpIdentifier!!,_tmpIdLegalPerson)
        }
        _result = VerifyResponse(_tmpAccessToken!!,_tmpExpiresIn,_tmpJwt!!,_tmpTokenType!!,_tmpAuthorizerUrl!!,_tmpLockgroupId!!)
        // id is not a constructor argument, so it is set afterwards; a NULL id column leaves it
        // null.
        _result.id = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getInt(_cursorIndexOfId)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun getSigningKey(): SigningKey? {
    // The id is fixed at 0, so at most one key pair is ever read back, whatever ids were inserted.
    val _sql: String = "select * from signing_keys where id = 0"
    // Zero bind slots, because the id is written into the SQL text.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfPublicKey: Int = getColumnIndexOrThrow(_cursor, "public_key")
      val _cursorIndexOfPrivateKey: Int = getColumnIndexOrThrow(_cursor, "private_key")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: SigningKey?
      if (_cursor.moveToFirst()) {
        val _tmpPublicKey: String?
        if (_cursor.isNull(_cursorIndexOfPublicKey)) {
          _tmpPublicKey = null
        } else {
          _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey)
        }
        val _tmpPrivateKey: String?
        if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
          _tmpPrivateKey = null
        } else {
          _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey)
        }
        _result = SigningKey(_tmpPublicKey!!,_tmpPrivateKey!!)
        // id is copied on after construction; given the WHERE clause it is always 0 here.
        _result.id = _cursor.getInt(_cursorIndexOfId)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Both arguments are LIKE patterns joined with and; a null in either makes the condition NULL,
   * so no row matches and null is returned.
   */
  public override fun getUserInfo(authorizerUrlPattern: String?, lockgroupIdPattern: String?):
      UserInfo? {
    val _sql: String = "SELECT * FROM user_info WHERE authorizer_url LIKE ? and lockgroup_id LIKE ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    if (authorizerUrlPattern == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, authorizerUrlPattern)
    }
    // Slots follow the order of the ? marks in the SQL: 1 is the URL, 2 the lock group.
    _argIndex = 2
    if (lockgroupIdPattern == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, lockgroupIdPattern)
    }
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfCommonName: Int = getColumnIndexOrThrow(_cursor, "common_name")
      val _cursorIndexOfIdAccount: Int = getColumnIndexOrThrow(_cursor, "id_account")
      val _cursorIndexOfUserName: Int = getColumnIndexOrThrow(_cursor, "user_name")
      val _cursorIndexOfAuthorizerUrl: Int = getColumnIndexOrThrow(_cursor, "authorizer_url")
      val _cursorIndexOfLockgroupId: Int = getColumnIndexOrThrow(_cursor, "lockgroup_id")
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _result: UserInfo?
      if (_cursor.moveToFirst()) {
        val _tmpCommonName: String?
        if (_cursor.isNull(_cursorIndexOfCommonName)) {
          _tmpCommonName = null
        } else {
          _tmpCommonName = _cursor.getString(_cursorIndexOfCommonName)
        }
        val _tmpIdAccount: Int
        _tmpIdAccount = _cursor.getInt(_cursorIndexOfIdAccount)
        val _tmpUserName: String?
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName)
        }
        val _tmpAuthorizerUrl: String?
        if (_cursor.isNull(_cursorIndexOfAuthorizerUrl)) {
          _tmpAuthorizerUrl = null
        } else {
          _tmpAuthorizerUrl = _cursor.getString(_cursorIndexOfAuthorizerUrl)
        }
        val _tmpLockgroupId: String?
        if (_cursor.isNull(_cursorIndexOfLockgroupId)) {
          _tmpLockgroupId = null
        } else {
          _tmpLockgroupId = _cursor.getString(_cursorIndexOfLockgroupId)
        }
        _result = UserInfo(_tmpCommonName!!,_tmpIdAccount,_tmpUserName!!,_tmpAuthorizerUrl!!,_tmpLockgroupId!!)
        // As with verify responses, id is set after construction, and a NULL id column leaves it
        // null.
        _result.id = if (_cursor.isNull(_cursorIndexOfId)) null else _cursor.getInt(_cursorIndexOfId)
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public companion object {
    /**
     * Empty because every mapped column is a string or an integer bound directly, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
