package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.comps.data.enums.LegalReadings;
import com.bramelia.comps.data.enums.MfaStatus;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sign-in jobs through ServerSession against the server stand-in, one seeded user per path. */
class SignInTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.ensureStarted();
    }

    static ServerSession login(String user, String password) {
        ServerSession s = new ServerSession(ServerDestination.Localhost8080);
        assertNull(s.authenticate(user, password));
        return s;
    }

    @Test
    void wrongPasswordOrUserIsRefused() {
        ServerSession s = new ServerSession(ServerDestination.Localhost8080);
        // Until ServerSession maps the server's texts, they come back raw.
        assertTrue(String.valueOf(s.authenticate("anna", "Anna1234x")).matches("Incorrect password|Unknown_user_or_password"));
        assertTrue(String.valueOf(s.authenticate("nobody", "Anna12345")).matches("User not found|Unknown_user_or_password"));
        assertThrows(RuntimeException.class, s::getMe);
    }

    @Test
    void userWithTwoInstitutionsChoosesOne() throws Exception {
        ServerSession s = login("anna", "Anna12345");
        assertEquals(MfaStatus.NotUsed, s.getMfaStatus());
        assertEquals(LegalReadings.UpToDate, s.getTermsOfServiceStatus());
        assertEquals(LegalReadings.UpToDate, s.getPrivacyPolicyStatus());
        assertEquals(false, s.needsToChangePassword());
        assertEquals("Anna Berg", s.getMe().toString());
        assertEquals(2, s.getAvailableInstitutions().length);
        s.selectInstitution(s.getAvailableInstitutions()[1]);
        assertEquals(false, s.isAdministrator());
        assertEquals("Alpine", s.getGroups()[0].name);
    }

    @Test
    void userReadsLegalDocumentsAndChangesPassword() throws Exception {
        ServerSession s = login("peter", "Peter12345");
        assertEquals(LegalReadings.NeverRead, s.getTermsOfServiceStatus());
        assertEquals(LegalReadings.Modified, s.getPrivacyPolicyStatus());
        assertTrue(s.needsToChangePassword());
        assertNotNull(s.changePassword("Wrong12345", "Better2024"));
        s.updateLegalReadings(true, true);
        assertNull(s.changePassword("Peter12345", "Better2024"));

        ServerSession again = new ServerSession(ServerDestination.Localhost8080);
        assertNotNull(again.authenticate("peter", "Peter12345"));
        assertNull(again.authenticate("peter", "Better2024"));
        assertEquals(false, again.needsToChangePassword());
        assertEquals(LegalReadings.UpToDate, again.getTermsOfServiceStatus());
        assertEquals(LegalReadings.UpToDate, again.getPrivacyPolicyStatus());
        assertTrue(again.getGroups().length > 0); // single institution: selected while signing in
        assertNull(again.changePassword("Better2024", "Peter12345")); // back to the seeded password for other tests
    }

    @Test
    void userGivesMfaCodeBeforeSeeingAthletes() throws Exception {
        ServerSession s = login("maria", "Maria12345");
        assertEquals(MfaStatus.CodeNeeded, s.getMfaStatus());
        assertThrows(Exception.class, s::getGroups);
        assertNotNull(s.setMfaCode("000000"));
        assertNull(s.setMfaCode("123456"));
        assertEquals("First Team", s.getGroups()[0].name);
    }

    @Test
    void userSetsUpMfaAndIsAskedForTheCodeNextTime() throws Exception {
        ServerSession s = login("nils", "Nils12345");
        assertEquals(MfaStatus.NeedToInitialize, s.getMfaStatus());
        String url = s.initializeMfa().urlToQrCode;
        HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, image.getResponseCode());
        assertNotNull(ImageIO.read(image.getInputStream()));
        assertNull(s.setMfaCode("654321"));
        assertEquals(2, s.getGroups().length);
        assertEquals(MfaStatus.CodeNeeded, login("nils", "Nils12345").getMfaStatus());
    }
}
