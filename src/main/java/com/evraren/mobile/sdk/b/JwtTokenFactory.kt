/*
 * Builds a signed JWT for one user: the header type is set to "jwt", the user name fills issuer,
 * subject and audience, and the token expires ten minutes after it is built.
 */
package com.evraren.mobile.sdk.b

import io.jsonwebtoken.Jwts
import java.security.PrivateKey
import java.util.Date

object JwtTokenFactory {

    @JvmStatic
    fun buildToken(privateKey: PrivateKey, userName: String): String {
        // 10 * 60 * 1000 = 600,000 ms, so expiration is nowTime plus ten minutes.
        val validTimeMs: Long  = 10 * 60 * 1000

        val nowTime = System.currentTimeMillis()
        val eday = Date( nowTime + validTimeMs )

        val header = Jwts.builder()
            .setHeaderParam("typ", "jwt")
            .setIssuer(userName)
            .setSubject(userName)
            .setAudience(userName)
            .setExpiration(eday)                  //Jwt 만료
            .signWith(privateKey)

        return header.compact()
    }
}
