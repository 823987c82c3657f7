package stubs.mongo;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.internal.authentication.SaslPrep;

import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.bson.BsonDecoder;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

/**
 * Part of the MongoDB stand-in: sign-in with "saslStart" and "saslContinue". SCRAM-SHA-1 and
 * SCRAM-SHA-256 (RFC 5802, RFC 7677) check the client's proof with the salted credentials that
 * createUser and updateUser keep. MONGODB-OIDC names the identity provider and client id the
 * stand-in was started with, and takes an access token (a JWT) that the provider's userinfo
 * endpoint accepts; once it expires, the connection's commands are refused until it signs in
 * again. A failed sign-in gets code 18, AuthenticationFailed.
 */
final class SaslCommand implements StandInBackend.Command {
    private static final String OIDC = "MONGODB-OIDC";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final AccessStore store;
    private final String issuer;
    private final String clientId;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Conversation> conversations = new ConcurrentHashMap<>();
    /** When the access token of each connection signed in with OIDC expires, in epoch seconds. */
    private final Map<Channel, Long> tokenExpiry = new ConcurrentHashMap<>();

    /**
     * A sign-in under way: the SCRAM credential of the user and the messages so far.
     */
    private static final class Conversation {
        final String mechanism;
        final boolean skipEmptyExchange;
        Document credential;
        String nonce;
        String authMessage;
        boolean proven;
        boolean done;

        Conversation(String mechanism, boolean skipEmptyExchange) {
            this.mechanism = mechanism;
            this.skipEmptyExchange = skipEmptyExchange;
        }
    }

    /**
     * @param issuer the identity provider of MONGODB-OIDC, or null for none
     */
    SaslCommand(AccessStore store, String issuer, String clientId) {
        this.store = store;
        this.issuer = issuer;
        this.clientId = clientId;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        boolean start = command.containsKey("saslStart");
        int id = start ? ids.incrementAndGet() : ((Number) command.get("conversationId")).intValue();
        Document options = (Document) command.getOrDefault("options", new Document());
        Conversation conversation = start ? new Conversation((String) command.get("mechanism"),
                Boolean.TRUE.equals(options.get("skipEmptyExchange"))) : conversations.remove(id);
        if (conversation == null || !(command.get("payload") instanceof BinData)) {
            throw failed();
        }
        byte[] payload = ((BinData) command.get("payload")).getData();
        byte[] answer = OIDC.equals(conversation.mechanism) && issuer != null ? oidc(backend.channel(), conversation, payload)
                : scram(database, conversation, new String(payload, UTF_8)).getBytes(UTF_8);
        if (!conversation.done) {
            conversations.put(id, conversation);
        }
        return new Document("conversationId", id).append("done", conversation.done).append("payload", new BinData(answer))
                .append("ok", 1.0);
    }

    private String scram(String database, Conversation conversation, String message) {
        Map<Character, String> attributes = attributes(message);
        if (conversation.authMessage == null) {
            // "n,,n=user,r=nonce": the attributes after the GS2 header are part of the proof.
            String bare = message.substring(message.indexOf(",,") + 2);
            String name = String.valueOf(attributes.get('n')).replace("=2C", ",").replace("=3D", "=");
            Document user;
            synchronized (store) {
                user = store.findUser(database, name);
            }
            Document credentials = user == null ? null : (Document) user.get("credentials");
            conversation.credential = credentials == null ? null : (Document) credentials.get(conversation.mechanism);
            if (conversation.credential == null || attributes.get('r') == null) {
                throw failed();
            }
            conversation.nonce = attributes.get('r') + randomBase64(18);
            String first = "r=" + conversation.nonce + ",s=" + conversation.credential.get("salt") + ",i="
                    + conversation.credential.get("iterationCount");
            conversation.authMessage = bare + "," + first;
            return first;
        }
        if (conversation.proven) {
            conversation.done = true;
            return "";
        }
        String sha = conversation.mechanism.substring("SCRAM-".length());
        conversation.authMessage += "," + message.substring(0, Math.max(0, message.lastIndexOf(",p=")));
        byte[] storedKey = Base64.getDecoder().decode((String) conversation.credential.get("storedKey"));
        byte[] proof = Base64.getDecoder().decode(String.valueOf(attributes.get('p')));
        byte[] clientKey = hmac(sha, storedKey, conversation.authMessage);
        for (int i = 0; i < clientKey.length && i < proof.length; i++) {
            clientKey[i] ^= proof[i];
        }
        if (!conversation.nonce.equals(attributes.get('r')) || !MessageDigest.isEqual(digest(sha, clientKey), storedKey)) {
            throw failed();
        }
        conversation.proven = true;
        conversation.done = conversation.skipEmptyExchange;
        byte[] serverKey = Base64.getDecoder().decode((String) conversation.credential.get("serverKey"));
        return "v=" + Base64.getEncoder().encodeToString(hmac(sha, serverKey, conversation.authMessage));
    }

    /**
     * Without a token, answers with the identity provider; with one, signs in when the provider
     * accepts it.
     */
    private byte[] oidc(Channel channel, Conversation conversation, byte[] payload) {
        Document request = BsonDecoder.decodeBson(Unpooled.wrappedBuffer(payload));
        if (!(request.get("jwt") instanceof String)) {
            ByteBuf reply = Unpooled.buffer();
            BsonEncoder.encodeDocument(new Document("issuer", issuer).append("clientId", clientId), reply);
            return ByteBufUtil.getBytes(reply);
        }
        String token = (String) request.get("jwt");
        try {
            // The token counts as valid when the provider's userinfo endpoint answers 200, and its
            // exp is read without checking signature or audience; MongoDB instead verifies the JWT
            // against the provider's published keys and its configured audience.
            HttpResponse<Void> userinfo = HTTP.send(HttpRequest.newBuilder(URI.create(issuer + "/userinfo"))
                    .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.discarding());
            if (userinfo.statusCode() != 200) {
                throw failed();
            }
            long expires = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1])).path("exp").asLong();
            tokenExpiry.put(channel, expires);
            channel.closeFuture().addListener(closed -> tokenExpiry.remove(channel));
        } catch (IOException | InterruptedException e) {
            throw failed();
        }
        conversation.done = true;
        return new byte[0];
    }

    /**
     * Refuses the command when the connection signed in with an access token that has expired, as
     * a server does to make the client sign in again.
     */
    void checkToken(Channel channel, String command) {
        Long expires = channel == null ? null : tokenExpiry.get(channel);
        if (expires != null && !command.startsWith("sasl") && expires < Instant.now().getEpochSecond()) {
            throw new MongoServerError(391, "ReauthenticationRequired", "The access token has expired");
        }
    }

    /**
     * The salted credentials of both SCRAM mechanisms for the password, as a server keeps them.
     * SCRAM-SHA-1 takes MongoDB's digest of user and password as its password, SCRAM-SHA-256 the
     * password prepared with SASLprep.
     */
    static Document credentials(String user, String password) {
        String digest = HexFormat.of().formatHex(digest("MD5", (user + ":mongo:" + password).getBytes(UTF_8)));
        return new Document("SCRAM-SHA-1", credential("SHA-1", digest, 10000))
                .append("SCRAM-SHA-256", credential("SHA-256", SaslPrep.saslPrepStored(password), 15000));
    }

    private static Document credential(String sha, String password, int iterations) {
        byte[] salt = new byte[sha.equals("SHA-1") ? 16 : 28];
        RANDOM.nextBytes(salt);
        try {
            String hmac = "Hmac" + sha.replace("-", "");
            byte[] salted = SecretKeyFactory.getInstance("PBKDF2With" + hmac).generateSecret(new PBEKeySpec(password.toCharArray(),
                    salt, iterations, MessageDigest.getInstance(sha).getDigestLength() * 8)).getEncoded();
            Base64.Encoder base64 = Base64.getEncoder();
            return new Document("iterationCount", iterations).append("salt", base64.encodeToString(salt))
                    .append("storedKey", base64.encodeToString(digest(sha, hmac(sha, salted, "Client Key"))))
                    .append("serverKey", base64.encodeToString(hmac(sha, salted, "Server Key")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String sha, byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("Hmac" + sha.replace("-", ""));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The attributes of a SCRAM message, e.g. {r=..., p=...} of "c=biws,r=...,p=...".
     */
    private static Map<Character, String> attributes(String message) {
        Map<Character, String> attributes = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') {
                attributes.put(part.charAt(0), part.substring(2));
            }
        }
        return attributes;
    }

    private static String randomBase64(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getEncoder().encodeToString(random);
    }

    private static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
