// A stand-in for the phone, registration and authorizer web APIs, not the real thing: one
// MockWebServer on 127.0.0.1 whose dispatcher keeps registrations, phones, sessions, authorizer
// accounts, keys, lock tasks and the log and ack packets it receives, and answers from that state.
package com.evraren.mobile.fakes

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import io.jsonwebtoken.Claims
import io.jsonwebtoken.JwsHeader
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SigningKeyResolverAdapter
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Addresses: [registrationAddress] is the server address a registration link names (GETURL and
 * REGISTERDEVICE live under it); GETURL hands out [phoneUrl] for known customers; registered
 * phones get [authorizerUrl]. Requests are told apart by their last path segment (device API) or by
 * the authorizer paths, whatever the prefix. Every answer carries a Date header.
 *
 * A test publishes a registration with [addRegistration]; REGISTERDEVICE turns it into a [Phone]
 * (lock group, key id, customer code, authorizer account, a first key). The one-time password of an
 * activation link (what the user is told out of band) is read with [pinFor].
 */
class FakeIloqServer : Closeable {

    class LockTask(val serial: String, val version: Int, val requestTypeMask: Int, val lLockId: String,
                   val packetData: String) {
        /** Set when the phone confirms (LOCKTASKSRECEIVED) a GETLOCKTASKS answer listing it. */
        var received = false
    }

    class Account(val userName: String, val commonName: String, val idAccount: Int) {
        /** The RSA public key the phone sent when it activated, null before. */
        var publicKey: PublicKey? = null
    }

    /** One registered phone, i.e. one key of one lock group. Tests may change the vars. */
    class Phone(val fnKeyId: String, val lockGroupId: String, val customerCode: String,
                val firstName: String, val lastName: String, val lockGroupName: String, var imei: String) {
        var pushToken: String? = null
        /** CREATESESSION answers PhoneRegistrationPending while set. */
        var registrationPending = false
        /** ISKEYPROGRAMMINGPACKETVALID answers a server error while set. */
        var validationFails = false
        /** SETKEYPROGRAMMING does not take while set, so MANAGEKEYPROGRAMMED reports "1". */
        var programmingFails = false
        var lnKeyId = ""
        var keyPacket = ""
        var programmedKeyId: String? = null
        val lockTasks = mutableListOf<LockTask>()
        val lockGroupPackets = mutableListOf<Pair<Int, String>>()
        var blacklistId: String? = null
        var blacklistReceived = false
        /** (LogType, PacketData) of each MANAGELOCKLOGPACKET. */
        val logPackets = mutableListOf<Pair<Int, String>>()
        /** PacketData of each MANAGELOCKPROGRAMMINGACKPACKET. */
        val ackPackets = mutableListOf<String>()
        var account: Account? = null
        /** Session ids opened (CREATESESSION) and closed (KILLSESSION) for this phone. */
        val sessionsOpened = mutableListOf<String>()
        val sessionsKilled = mutableListOf<String>()
        /** RequestDateUtc of each LOCKTASKSRECEIVED. */
        val lockTaskConfirmations = mutableListOf<String>()
    }

    private class Registration(val firstName: String, val lastName: String, val lockGroupName: String)
    private class Activation(val account: Account, val pin: String)

    private val server = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val serverKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val registrations = mutableMapOf<String, Registration>()
    private val phones = mutableMapOf<String, Phone>()
    private val sessions = mutableMapOf<String, Phone>()
    private val activations = mutableMapOf<String, Activation>()
    private val listedTasks = mutableMapOf<String, List<LockTask>>()
    private var counter = 0

    val registrationAddress: String
    val phoneUrl: String
    val authorizerUrl: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@FakeIloqServer) { answer(request) }.addHeader("Date", httpDate(Date()))
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        registrationAddress = "http://127.0.0.1:${server.port}/iloqws/"
        phoneUrl = "http://127.0.0.1:${server.port}/phoneservice/"
        authorizerUrl = "http://127.0.0.1:${server.port}/authorizer/"
    }

    @Synchronized
    fun addRegistration(registrationId: String, firstName: String = "Anna", lastName: String = "Berg",
                        lockGroupName: String = "Main building") {
        registrations[registrationId] = Registration(firstName, lastName, lockGroupName)
    }

    @Synchronized
    fun phone(lockGroupId: String): Phone = phones.getValue(lockGroupId)

    /**
     * A phone registered as REGISTERDEVICE would register it, for tests that store its lock group
     * themselves (LockGroup(fnKeyId, lockGroupId, customerCode, ..., mepinUrl = phoneUrl, ...,
     * authorizerUrl)); [imei] must be the device's stored "imei".
     */
    @Synchronized
    fun addPhone(imei: String, firstName: String = "Anna", lastName: String = "Berg",
                 lockGroupName: String = "Main building"): Phone {
        val phone = Phone((++counter).toString(), UUID.randomUUID().toString(), "C${100 + counter}",
            firstName, lastName, lockGroupName, imei)
        phone.account = newAccount(phone)
        phones[phone.lockGroupId] = phone
        issueKey(phone.lockGroupId)
        return phone
    }

    @Synchronized
    fun pinFor(activationCode: String): String? = activations[activationCode]?.pin

    /** Gives the phone a new key: a new LNKey_ID with [packetData]; it is not programmed yet. */
    @Synchronized
    fun issueKey(lockGroupId: String, packetData: String = keyPacketData(30L * 24 * 3600)) {
        val phone = phone(lockGroupId)
        phone.lnKeyId = (++counter + 1000).toString()
        phone.keyPacket = packetData
    }

    /** Adds a programming task for lock [serial]; a task for the same lock gets the next version. */
    @Synchronized
    fun addLockTask(lockGroupId: String, serial: String, packetData: String, requestTypeMask: Int = 1) {
        val tasks = phone(lockGroupId).lockTasks
        val previous = tasks.lastOrNull { it.serial == serial }
        previous?.let { tasks.remove(it) }
        tasks.add(LockTask(serial, (previous?.version ?: 0) + 1, requestTypeMask,
            previous?.lLockId ?: (++counter).toString(), packetData))
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val text = request.body.readUtf8()
        val body = if (text.startsWith("{")) gson.fromJson(text, JsonObject::class.java) else JsonObject()
        return when {
            path.contains("/api/onetimelink/activate/") -> activate(url.pathSegments.last(), body)
            path.endsWith("/oauth/verify/verify") -> verify(url)
            path.contains("/deviceapi/") -> deviceApi(url.pathSegments.last().uppercase(), request, body)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun deviceApi(name: String, request: RecordedRequest, body: JsonObject): MockResponse {
        when (name) {
            "REGISTERDEVICE" -> return register(body)
            "GETURL" -> {
                val code = body.str("CustomerCode")
                return if (phones.values.any { it.customerCode == code }) json(phoneUrl)
                else error(400, "CustomerNotFound")
            }
            "CREATESESSION" -> return createSession(body)
        }
        val phone = sessions[request.getHeader("SessionId")] ?: return error(401, "SessionNotFound")
        val needsAuthorization = name !in setOf("KILLSESSION", "CREATEAUTHORIZERLINK", "LINKTOAUTHORIZERKEYID",
            "CREATESILENTAUTHORIZERLINK", "GETPHONETASKS", "BLACKLISTRECEIVED", "ISKEYPROGRAMMINGPACKETVALID",
            "GETLOCKPROGRAMMINGPACKETS")
        val authorization = request.getHeader("Authorization")
        // GETLOCKPROGRAMMINGPACKETS has a form without Authorization; a sent one must be valid.
        if ((needsAuthorization || authorization != null && name == "GETLOCKPROGRAMMINGPACKETS") &&
            (authorization == null || !authorized(phone, authorization))) {
            return error(401, "NotAuthorized")
        }
        return when (name) {
            "KILLSESSION" -> {
                sessions.remove(request.getHeader("SessionId"))
                phone.sessionsKilled.add(request.getHeader("SessionId")!!)
                MockResponse()
            }
            "CREATEAUTHORIZERLINK" -> json("${authorizerUrl}activate?onetimecode=${newActivation(phone).first}")
            "LINKTOAUTHORIZERKEYID" -> {
                val created = phone.account == null
                if (created) phone.account = newAccount(phone)
                json(mapOf("AuthorizerUrl" to authorizerUrl, "UserCreated" to created))
            }
            "CREATESILENTAUTHORIZERLINK" -> {
                val (code, pin) = newActivation(phone)
                json(mapOf("OnetimeLink" to "${authorizerUrl}activate?onetimecode=$code", "OnetimePassword" to pin))
            }
            "GETPHONETASKS" -> json(mapOf("HasLockTasks" to phone.lockTasks.any { !it.received },
                "HasNewerBlacklist" to (phone.blacklistId != null && !phone.blacklistReceived)))
            "GETKEYPROGRAMMINGPACKETS" ->
                if (phone.lnKeyId.isEmpty()) error(404, "KeyNotFound")
                else json(mapOf("LNKey_ID" to phone.lnKeyId, "PacketData" to phone.keyPacket))
            "SETKEYPROGRAMMING" -> {
                if (body.str("LNKey_ID") == phone.lnKeyId && !phone.programmingFails) phone.programmedKeyId = phone.lnKeyId
                MockResponse()
            }
            "MANAGEKEYPROGRAMMED" ->
                MockResponse().setBody(if (phone.programmedKeyId == body.str("LNKey_ID")) "0" else "1")
            "ISKEYPROGRAMMINGPACKETVALID" -> if (phone.validationFails) error(500, "ValidationFailed") else json(mapOf(
                "Valid" to (body.str("LNKey_ID") == phone.lnKeyId && phone.programmedKeyId == phone.lnKeyId),
                "PacketData" to phone.keyPacket))
            "GETLOCKGROUPPROGRAMMINGPACKETS" -> json(mapOf(
                "PacketList" to phone.lockGroupPackets.map { mapOf("PacketType" to it.first, "PacketData" to it.second) },
                "BlacklistPacket_ID" to phone.blacklistId.takeIf { !phone.blacklistReceived }))
            "BLACKLISTRECEIVED" -> {
                if (body.str("BlacklistPacket_ID") == phone.blacklistId) phone.blacklistReceived = true
                MockResponse()
            }
            "GETLOCKTASKS" -> {
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                listedTasks[date] = phone.lockTasks.toList()
                json(mapOf("RequestDateUtc" to date, "LockRequestList" to phone.lockTasks.map {
                    mapOf("LockSerialNo" to it.serial, "VersionNo" to it.version,
                        "RequestTypeMask" to it.requestTypeMask.toString(), "LLock_ID" to it.lLockId)
                }))
            }
            "GETLOCKPROGRAMMINGPACKETS" -> {
                val serials = body.getAsJsonArray("LockSerialNumberList")?.map { it.asString } ?: emptyList()
                json(mapOf("LockList" to phone.lockTasks.filter { it.serial in serials }.map {
                    mapOf("LockSerialNo" to it.serial, "PacketData" to it.packetData, "LLock_ID" to it.lLockId)
                }))
            }
            "LOCKTASKSRECEIVED" -> {
                phone.lockTaskConfirmations.add(body.str("RequestDateUtc"))
                listedTasks.remove(body.str("RequestDateUtc"))?.forEach { it.received = true }
                MockResponse()
            }
            "MANAGELOCKLOGPACKET" -> {
                phone.logPackets.add(body.get("LogType").asInt to body.str("PacketData"))
                MockResponse()
            }
            "MANAGELOCKPROGRAMMINGACKPACKET" -> {
                phone.ackPackets.add(body.str("PacketData"))
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun register(body: JsonObject): MockResponse {
        val registration = registrations.remove(body.str("RegistrationId"))
            ?: return error(400, "RegisterDataNotFound")
        val phone = addPhone(body.str("IMEI"), registration.firstName, registration.lastName, registration.lockGroupName)
        phone.pushToken = body.getAsJsonObject("PushNotification")?.str("Id")
        return json(mapOf("FNKey_ID" to phone.fnKeyId, "LockGroup_ID" to phone.lockGroupId,
            "CustomerCode" to phone.customerCode, "FirstName" to phone.firstName, "LastName" to phone.lastName,
            "LGName" to phone.lockGroupName, "LGContactPerson" to "Contact of ${phone.lockGroupName}",
            "LGProgrammingAdmin" to "Admin of ${phone.lockGroupName}", "AuthorizerUrl" to authorizerUrl))
    }

    private fun createSession(body: JsonObject): MockResponse {
        val phone = phones[body.str("LockGroup_ID")]
            ?.takeIf { it.fnKeyId == body.str("FNKey_ID") && it.customerCode == body.str("CustomerCode") }
            ?: return error(400, "KeyNotInUse")
        if (phone.registrationPending) return error(400, "PhoneRegistrationPending")
        if (phone.imei != body.str("IMEI")) return error(400, "AnotherDeviceRegistered")
        phone.pushToken = body.getAsJsonObject("PushNotification")?.str("Id")
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = phone
        phone.sessionsOpened.add(sessionId)
        return json(mapOf("SessionId" to sessionId, "PhoneApiVersion" to "3",
            "SupportedAuthenticationModes" to listOf("AUTHORIZER")))
    }

    private fun activate(code: String, body: JsonObject): MockResponse {
        val activation = activations[code] ?: return error(404, "LinkNotFound")
        if (body.str("onetimepassword") != activation.pin) return error(401, "InvalidPassword")
        val publicKey = try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.str("password"))))
        } catch (e: Exception) {
            return error(400, "InvalidKey")
        }
        activations.remove(code)
        val account = activation.account
        account.publicKey = publicKey
        return json(mapOf("message" to "Activated", "userinfo" to mapOf("commonname" to account.commonName,
            "idaccount" to account.idAccount, "username" to account.userName)))
    }

    private fun verify(url: HttpUrl): MockResponse {
        if (url.queryParameter("grant_type") != "urn:ietf:params:oauth:grant-type:jwt-bearer") {
            return error(400, "UnsupportedGrantType")
        }
        val account = accountOf(url.queryParameter("assertion") ?: "") ?: return error(401, "InvalidAssertion")
        val accessToken = Jwts.builder().setIssuer(authorizerUrl).setSubject(account.userName)
            .setExpiration(Date(System.currentTimeMillis() + 3600_000)).signWith(serverKeys.private).compact()
        return json(mapOf("access_token" to accessToken, "expires_in" to 3600, "token_type" to "Bearer",
            "jwt" to mapOf("accountType" to "User", "commonName" to account.commonName,
                "identifier" to account.userName, "idlegalperson" to 1)))
    }

    /** The account whose activated key signed [token] (subject = its user name), if valid. */
    private fun accountOf(token: String): Account? {
        val accounts = phones.values.mapNotNull { it.account }
        return try {
            val claims = Jwts.parserBuilder().setSigningKeyResolver(object : SigningKeyResolverAdapter() {
                override fun resolveSigningKey(header: JwsHeader<*>, claims: Claims): Key? =
                    accounts.firstOrNull { it.userName == claims.subject }?.publicKey
            }).build().parseClaimsJws(token).body
            accounts.firstOrNull { it.userName == claims.subject }
        } catch (e: Exception) {
            null
        }
    }

    private fun authorized(phone: Phone, authorization: String): Boolean =
        phone.account != null && accountOf(authorization.removePrefix("Bearer ").trim()) === phone.account

    private fun newAccount(phone: Phone): Account {
        val id = ++counter
        return Account("user$id", "${phone.firstName} ${phone.lastName}", id)
    }

    private fun newActivation(phone: Phone): Pair<String, String> {
        val account = phone.account ?: newAccount(phone).also { phone.account = it }
        val code = UUID.randomUUID().toString().replace("-", "").substring(0, 12).uppercase()
        val pin = (100000 + random.nextInt(900000)).toString()
        activations[code] = Activation(account, pin)
        return code to pin
    }

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun json(value: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun error(code: Int, errorCode: String): MockResponse =
        json(mapOf("Code" to errorCode, "Message" to "$errorCode (stand-in server)")).setResponseCode(code)

    companion object {
        private fun httpDate(date: Date): String =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(date)

        /**
         * Key packet data (upper-case hex) holding one record of type 0x03 whose validity is
         * [validSeconds] (3 bytes), in the record layout the SDK's key expiry rules read: a 36-byte
         * header (type at 2, data length at 25..26, validity at 31..33) and no data.
         */
        fun keyPacketData(validSeconds: Long): String {
            val record = ByteArray(36)
            record[2] = 0x03
            record[31] = (validSeconds shr 16).toByte()
            record[32] = (validSeconds shr 8).toByte()
            record[33] = validSeconds.toByte()
            return record.joinToString("") { "%02X".format(it) }
        }
    }
}
