/*
 * Signs users in against the in-memory Store and records the result in a Sessions.Session:
 * authenticate checks the login and password, opens a session whose token and user data go back in
 * the reply, and marks MFA as passed only for users with MFA not used. The other message handlers
 * need that signed-in session: selectInstitution binds it to one institution and cannot switch it
 * later, initializeMfa hands out an image id that mfaImage later checks, and doMfa accepts the
 * seeded code and enrolls a user still waiting for setup. The legal and MFA image pages are plain
 * GET requests open to anyone.
 */
package stubserver;

import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonPreferences;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.servermsg.SrAuthenticate;
import com.bramelia.comps.data.servermsg.SrChangeCredentials;
import com.bramelia.comps.data.servermsg.SrDoMfa;
import com.bramelia.comps.data.servermsg.SrInitializeMfa;
import com.bramelia.comps.data.servermsg.SrSelectInstitution;
import com.bramelia.comps.data.servermsg.SrTosPpReading;
import com.bramelia.comps.util.JsonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.imageio.ImageIO;

import stubserver.Handlers.Access;

/**
 * Stand-in for the back-end server, which can't be had here: sign-in. A plain stand-in: users,
 * their passwords, MFA state and code, accepted legal versions and must-change-password flag come
 * from the seed file; no real crypto. Also serves the legal pages and the MFA setup image (a blank
 * placeholder) that the replies point to.
 */
public class SignInHandlers {

    public static void register(Handlers h) {
        h.on(SrAuthenticate.class, Access.ANYONE, SignInHandlers::authenticate);
        h.on(SrSelectInstitution.class, Access.SIGNED_IN, SignInHandlers::selectInstitution);
        h.on(SrInitializeMfa.class, Access.SIGNED_IN, SignInHandlers::initializeMfa);
        h.on(SrDoMfa.class, Access.SIGNED_IN, SignInHandlers::doMfa);
        h.on(SrTosPpReading.class, Access.SIGNED_IN, SignInHandlers::tosPpReading);
        h.on(SrChangeCredentials.class, Access.SIGNED_IN, SignInHandlers::changeCredentials);
        h.get("legal", Access.ANYONE, SignInHandlers::legalPage);
        h.get("mfaqr", Access.ANYONE, SignInHandlers::mfaImage);
    }

    static void authenticate(SrAuthenticate req, Call c) {
        Store.User user = req.username == null ? null : c.store.userByLogin(req.username);
        if (user == null)
            throw Fail.user(SrAuthenticate.USER_NOT_FOUND);
        if (req.password == null || !req.password.trim().equals(user.password))
            throw Fail.user(SrAuthenticate.INCORRECT_PASSWORD);
        Sessions.Session s = c.sessions.create(user.realUser.id);
        s.mfaOk = user.mfa == MfaStatus.NotUsed;
        c.reply.accessToken = s.token;
        c.reply.realUser = JsonUtils.jsonCopy(user.realUser);
        c.reply.institutions = c.store.institutionsOf(user.realUser.id).toArray(new JsonInstitution[0]);
        c.reply.mfaRequirement = user.mfa;
        c.reply.mustChangePwd = user.mustChangePassword;
        c.reply.serverTosVersion = c.store.tosVersion;
        c.reply.serverPpVersion = c.store.ppVersion;
        c.reply.tosUrl = c.servletUrl + "?legal=tos";
        c.reply.ppUrl = c.servletUrl + "?legal=pp";
    }

    /** Binds the session to the institution; replies with the employment, the institution's preferences and all templates. */
    static void selectInstitution(SrSelectInstitution req, Call c) {
        JsonInstitution inst = c.store.institutions.get(req.institutionId);
        if (inst == null || inst.isDeleted || c.store.employment(c.me(), inst.id) == null)
            throw Fail.user("You have no access to this institution");
        if (c.session.institution != null && !c.session.institution.equals(inst.id))
            throw Fail.user("Another institution is already selected: sign in again to change");
        c.session.institution = inst.id;
        c.reply.employment = c.employment();
        c.reply.prefs = c.store.prefs.values().stream()
                .filter(p -> Objects.equals(p.institution, inst.id) && (p.realUser == null || p.realUser == c.me()))
                .toArray(JsonPreferences[]::new);
        for (Class<? extends JsonGenericTemplate> cls : DataHandlers.TEMPLATE_CLASSES)
            DataHandlers.putTemplates(c, cls);
    }

    static void initializeMfa(SrInitializeMfa req, Call c) {
        if (c.user().mfa != MfaStatus.NeedToInitialize)
            throw Fail.api("MFA is not waiting to be set up for this user");
        String id = c.store.newId() + "";
        c.sessions.mfaImages.add(id);
        c.reply.mfaInitializationUrl = c.servletUrl + "?mfaqr=" + id;
    }

    /** Accepts the user's code from the seed file; a first success enrolls the user (next sign-in asks for the code). */
    static void doMfa(SrDoMfa req, Call c) {
        Store.User user = c.user();
        if (user.mfa == MfaStatus.NotUsed)
            throw Fail.api("MFA is not used by this user");
        if (req.code == null || !req.code.trim().equals(user.mfaCode))
            throw Fail.user("Wrong code");
        if (user.mfa == MfaStatus.NeedToInitialize)
            user.mfa = MfaStatus.CodeNeeded;
        c.session.mfaOk = true;
    }

    static void tosPpReading(SrTosPpReading req, Call c) {
        JsonRealUser me = c.user().realUser;
        if (req.tosVersion != null) {
            if (!req.tosVersion.equals(c.store.tosVersion))
                throw Fail.api("Not the latest terms of service: " + req.tosVersion);
            me.tosVersion = req.tosVersion;
        }
        if (req.ppVersion != null) {
            if (!req.ppVersion.equals(c.store.ppVersion))
                throw Fail.api("Not the latest privacy policy: " + req.ppVersion);
            me.ppVersion = req.ppVersion;
        }
    }

    static void changeCredentials(SrChangeCredentials req, Call c) {
        Store.User user = c.user();
        if (req.password == null || !req.password.trim().equals(user.password))
            throw Fail.user(SrAuthenticate.INCORRECT_PASSWORD);
        if (req.newpassword == null || req.newpassword.trim().length() < 8)
            throw Fail.user("The new password is too short");
        if (req.newpassword.trim().equals(user.password))
            throw Fail.user("The new password must differ from the old one");
        user.password = req.newpassword.trim();
        user.mustChangePassword = false;
    }

    static void legalPage(String which, Call c, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String title = which.equals("tos") ? "Terms of service, version " + c.store.tosVersion
                : which.equals("pp") ? "Privacy policy, version " + c.store.ppVersion : null;
        if (title == null)
            throw Fail.api("No such document");
        resp.setContentType("text/html; charset=utf-8");
        resp.getOutputStream().write(("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Placeholder text served by the server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void mfaImage(String id, Call c, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        if (!c.sessions.mfaImages.contains(id))
            throw Fail.api("No such image");
        BufferedImage blank = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = blank.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blank, "png", png);
        resp.setContentType("image/png");
        resp.getOutputStream().write(png.toByteArray());
    }
}
