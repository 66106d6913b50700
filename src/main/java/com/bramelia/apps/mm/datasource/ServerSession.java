/*
 * Client side of one logged-on session with the medical back end: it authenticates, handles MFA
 * and terms and privacy-policy versions, picks one institution, and then reads and writes
 * patients, injuries, illnesses, treatments, notes, pain, attachments, chat messages and
 * templates. Nearly every request goes through postMessage, which sends via the ConnToServer
 * instance for this session's destination, raises reply errors, and caches any template arrays and
 * preferences found in the reply. The access token and MFA status live on that shared ConnToServer
 * instance rather than here, so sessions on the same destination see one logon state. Callers must
 * authenticate first and then have an institution selected, because most methods check both before
 * sending anything. Small caches for users, patients, templates, uploaded chat files and in-flight
 * patient-detail queries save repeated round trips.
 */
package com.bramelia.apps.mm.datasource;

import com.bramelia.apps.mm.I18N;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.XpsChatReceiver;
import com.bramelia.comps.data.enums.LegalReadings;
import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonEmployment;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonPatientSummary;
import com.bramelia.comps.data.json.JsonPreferences;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;
import com.bramelia.comps.data.servermsg.GeneralServerReply;
import com.bramelia.comps.data.servermsg.ServerRequest;
import com.bramelia.comps.data.servermsg.SrAuthenticate;
import com.bramelia.comps.data.servermsg.SrChangeCredentials;
import com.bramelia.comps.data.servermsg.SrDeletionRequest;
import com.bramelia.comps.data.servermsg.SrDoMfa;
import com.bramelia.comps.data.servermsg.SrGetEventLog;
import com.bramelia.comps.data.servermsg.SrGetGroups;
import com.bramelia.comps.data.servermsg.SrGetPain;
import com.bramelia.comps.data.servermsg.SrGetPatientDetails;
import com.bramelia.comps.data.servermsg.SrGetPatientSummaries;
import com.bramelia.comps.data.servermsg.SrGetPatients;
import com.bramelia.comps.data.servermsg.SrGetPdf;
import com.bramelia.comps.data.servermsg.SrGetProblem;
import com.bramelia.comps.data.servermsg.SrGetProblemDetails;
import com.bramelia.comps.data.servermsg.SrGetRealUser;
import com.bramelia.comps.data.servermsg.SrGetSelfReporting;
import com.bramelia.comps.data.servermsg.SrGetTemplates;
import com.bramelia.comps.data.servermsg.SrGetTreatmentDetails;
import com.bramelia.comps.data.servermsg.SrGetXpsTrainers;
import com.bramelia.comps.data.servermsg.SrInitializeMfa;
import com.bramelia.comps.data.servermsg.SrInitiateAttachmentUpload;
import com.bramelia.comps.data.servermsg.SrSaveNote;
import com.bramelia.comps.data.servermsg.SrSavePain;
import com.bramelia.comps.data.servermsg.SrSavePrefs;
import com.bramelia.comps.data.servermsg.SrSaveProblem;
import com.bramelia.comps.data.servermsg.SrSaveTemplate;
import com.bramelia.comps.data.servermsg.SrSaveTreatment;
import com.bramelia.comps.data.servermsg.SrSaveXpsChat;
import com.bramelia.comps.data.servermsg.SrSelectInstitution;
import com.bramelia.comps.data.servermsg.SrSetSelfReportingRead;
import com.bramelia.comps.data.servermsg.SrTosPpReading;
import com.bramelia.comps.data.servermsg.SrUpdateImportantInformation;
import com.bramelia.comps.util.JsonUtils;
import com.bramelia.comps.util.MedicalUtils;
import com.bramelia.comps.util.VolatileObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An authenticated logged on session with the back end
 */
public class ServerSession implements Preferences.Saviour
  {
  /**
   * Picks the ConnToServer instance every request of this session uses; it is fixed at
   * construction, and that instance holds the token and MFA state.
   */
  private final ServerDestination _destination;
  /**
   * The logged-on user, set by authenticate from the reply; getMe, findUser and the legal-reading
   * status checks read it.
   */
  private JsonRealUser _realUser;
  /**
   * Employment of the user at the selected institution. It comes from the authenticate or
   * selectInstitution reply and is kept when a reply carries none; isAdministrator and the chat
   * recipient filter use it.
   */
  private JsonEmployment _employment;
  /**
   * Institutions the user may log on to, as sent by authenticate; never left null after a
   * successful authenticate, where a missing list becomes an empty array.
   */
  private JsonInstitution[] _institutions;
  /**
   * Set once by selectInstitution and never changed afterwards; ensureLoggedOnToInstitution
   * refuses to go on while it is null.
   */
  private JsonInstitution _selectedInstitution;
  
  /**
   * Only stores the destination; nothing is sent until authenticate is called.
   */
  public ServerSession(ServerDestination destination)
    {
    this._destination = destination;
    }
  
  /** MFA or not? Get to know whether this user has got this feature in use */
  public MfaStatus getMfaStatus()
    {
    // Reads the status off the shared connection, so it reflects what authenticate, setMfaCode or
    // disconnect last wrote for this destination, and is null after disconnect.
    return ConnToServer.getInstance(_destination)._mfaStatus;
    }
  
  
  /** Sets the MFA token to this server session 
   * @return null iff success, error otherwise
   */
   public String setMfaCode(String code)
     {
     // A null or empty code is a programming error and throws below, while server rejections and
     // transport failures come back as a returned message instead.
     if (code != null && !code.isEmpty())
       {
       SrDoMfa msg = new SrDoMfa();
       msg.code = code;
       try
          {
          GeneralServerReply reply = postMessage(msg);
          if (reply.getMostUsefulerror() != null)
            return reply.getMostUsefulerror();
          else 
            {
            // Only after a reply without errors is the shared status advanced, so other sessions
            // on this destination see the MFA step as done too.
            ConnToServer.getInstance(_destination)._mfaStatus = MfaStatus.ReadyAndSet;
            return null;
            }
          }
        catch (Exception e)
          {
          e.printStackTrace();
          return e.getMessage();
          }
       }
     else
       throw new IllegalArgumentException("code missing");
     }
  
  
  
  /**
   * Keyed by File, so asking again for the same path returns the id handed out the first time
   * without streaming the file again.
   */
  private ConcurrentHashMap<File,String> _alreadyUploaded = new ConcurrentHashMap<>(); // TODO: when closing the app, remove all and delete all attachments (if not promoted)
  
  
  /** 
   * File upload for "normal" things such as treatments etc belong in normal flows of this library.
   * This method is for chat attachments; a file already uploaded in this session is not sent again.
   * @return a file Id for SrSaveXpsChat */
  public String uploadChatAttachment(File file) throws Exception
    {
    String ret = _alreadyUploaded.get(file);
    if (ret != null)
      return ret;
    
    // The id is made up on the client from a random long and handed to the server with the upload;
    // the caller later passes it in SrSaveXpsChat.attachmentIds.
    String id = String.valueOf(DataUtils.RAND.nextLong());
    ConnToServer.getInstance(_destination).streamAttachmentToServer(file, id, true);
    
    // Stored only after the stream call returns, so a failed upload leaves no entry and the next
    // call tries again.
    _alreadyUploaded.put(file, id);
    return id;
    }

  /** Save a report as PDF */
  public void saveReportAsPdf(JsonPatient p, File pdf) throws Exception
    {
    // Needs an institution, since the server builds the report from the patient within it.
    ensureLoggedOnToInstitution();
    SrGetPdf sr = new SrGetPdf();
    // Sends the default-locale date and date-time patterns, so the server formats dates in the PDF
    // the way this client would show them; the casts assume the default formats are
    // SimpleDateFormat instances.
    sr.dateFormatPattern = ((SimpleDateFormat)DateFormat.getDateInstance()).toPattern();
    sr.dateTimeFormatPattern = ((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern();
    // Every label the report prints is run through I18N here, appending to one list in a fixed
    // order, so the server can print labels in the user's language.
    ArrayList<String> pairs = new ArrayList<>();
      {
      I18N.addPairToList("Health Summary", pairs);
      I18N.addPairToList("Date of birth", pairs);
      I18N.addPairToList("Club / Organization", pairs);
      I18N.addPairToList("Important medical information", pairs);
      I18N.addPairToList("Injuries", pairs);
      I18N.addPairToList("Note", pairs);
      I18N.addPairToList("General Treatments", pairs);
      I18N.addPairToList("Treatment", pairs);
      I18N.addPairToList("Illnesses", pairs);
      I18N.addPairToList("General Notes", pairs);
      I18N.addPairToList("Page", pairs);
      I18N.addPairToList("Classification", pairs);
      I18N.addPairToList("Resolved", pairs);
      I18N.addPairToList("Date of injury", pairs);
      I18N.addPairToList("Date of illness", pairs);
      I18N.addPairToList("Return to training", pairs);
      I18N.addPairToList("Return to play", pairs);
      I18N.addPairToList("Type", pairs);
      I18N.addPairToList("Activity", pairs);
      I18N.addPairToList("Action", pairs);
      I18N.addPairToList("Reported by", pairs);
      I18N.addPairToList("Last edited by", pairs);
      I18N.addPairToList("Description", pairs);
      I18N.addPairToList("Text", pairs);
      I18N.addPairToList("No registered illnesses", pairs);
      I18N.addPairToList("No registered injuries", pairs);
      I18N.addPairToList("No registered general notes", pairs);
      I18N.addPairToList("No registered general treatments", pairs);
      }
    // The flattened list goes out as a plain string array, in the order the calls above appended
    // to it.
    sr.translations = pairs.toArray(new String[pairs.size()]);
    sr.patient = p.id;
    GeneralServerReply ret = postMessage(sr);
    // A reply without errors but also without a URL is treated as failure, so no empty file is
    // written.
    if (ret.pdfUrl == null)
      throw new Exception("Empty reply");
    // The PDF is fetched in a second request from the URL the server returned and written to the
    // given file.
    ConnToServer.getInstance(_destination).download(ret.pdfUrl, pdf);
    }
  
  
  /**
   * Result of initializeMfa; exactly one of the two fields is set by each path through that
   * method.
   */
  public static class MfaInitialisationReply
    {
    public String urlToQrCode;
    public String error; // either error or an URL is sent back
    }
  
  
  /** Launches the process of setting up 2FA via QR code by contacting the server */
  public MfaInitialisationReply initializeMfa() // via QR code to the authenticator app of your choice
    {
    // Starting MFA needs a token but not an institution, since it happens right after logon.
    ensureLoggedOn();
    // Only the NeedToInitialize state may start set-up; CodeNeeded and NotUsed each throw with
    // their own message, and any other value, null included, throws the last message.
    if (getMfaStatus() != MfaStatus.NeedToInitialize)
      {
      if (getMfaStatus() == MfaStatus.CodeNeeded)
        throw new IllegalStateException("Already initialized");
      else if (getMfaStatus() == MfaStatus.NotUsed)
        throw new IllegalStateException("Not needed");
      else // paranoia
        throw new IllegalStateException("getMfaStatus() != MfaStatus.NeedToInitialize");
      }
    MfaInitialisationReply ret = new MfaInitialisationReply();
    SrInitializeMfa msg = new SrInitializeMfa();
    try
      {
      // Failures are not thrown to the caller but put into the error field, so the caller checks
      // one object either way.
      GeneralServerReply reply = postMessage(msg);
      if (reply.getMostUsefulerror() != null)
        ret.error = reply.getMostUsefulerror();
      else if (reply.mfaInitializationUrl == null)
        ret.error = "QR code missing";
      else
        ret.urlToQrCode = reply.mfaInitializationUrl;
      }
    catch (Exception e)
      {
      e.printStackTrace();
      ret.error = e.toString();
      }
    return ret;
    }
  
  /** Forgets the access token and MFA state and closes the websocket */
  public void disconnect()
    {
    // Logging off also clears the flag, so a later session on this object does not inherit a
    // pending password change.
    _needsPasswordChange = false;
    // Clearing the token on the shared connection makes ensureLoggedOn throw for every session on
    // this destination, not just this one.
    ConnToServer.getInstance(_destination)._accessToken = null;
    ConnToServer.getInstance(_destination)._mfaStatus = null;
    // Taken under the same lock getWsConn uses to create the socket, so one thread cannot destroy
    // the socket while another is creating it.
    synchronized (_wsCreationLock)
      {
      if (_ws != null)
        {
        _ws.destroy();
        _ws = null;
        }
      }
    }
  
  /** Latest version of terms of service and privacy policy from server. This is set from inside the method authenticate(...) */
  private String _latestTOS, _latestPP;

  /** Try to authenticate
   * @param username
   *        The user's name
   * @param password
   *        The users password. Should be stored in char[] on the client, but a String inside this method for network I/O
   * @return 
   *        null iff successful, an identifying string for unsuccessful
   */
  public String authenticate(String username, String password)
    {
    // Preferences from any earlier user are dropped before anything else, even when the input
    // below is rejected.
    Preferences.clear();
    if (username == null || username.trim().isEmpty())
      return "Username_missing";
    else if (password == null || password.trim().isEmpty())
      return "Password_missing";
    else
      {
      SrAuthenticate msg = new SrAuthenticate();
      msg.password = password;
      msg.username = username;
      // Any previous token, MFA state and websocket are dropped before sending, so a failed logon
      // leaves the session logged off rather than logged on as the previous user.
      disconnect();
      try
        {
        // postMessage does not throw for SrAuthenticate, so the error fields of the reply can be
        // read below.
        GeneralServerReply reply = postMessage(msg);
        // The latest legal versions and their URLs are taken from the reply before errors are
        // checked, so they are updated even when the logon fails.
        if (reply.serverPpVersion != null)
          _latestPP = reply.serverPpVersion;
        if (reply.serverTosVersion != null)
          _latestTOS= reply.serverTosVersion;
        if (reply.tosUrl != null)
          MedicalConstants.URL_TOS = reply.tosUrl;
        if (reply.ppUrl != null)
          MedicalConstants.URL_PP = reply.ppUrl;
        if (reply.errorForCallingUser != null)
          {
          // Unknown user and wrong password are reported the same way
          if (reply.errorForCallingUser.equals("User not found"))
            return "Unknown_user_or_password";
          else if (reply.errorForCallingUser.equals("Incorrect password"))
            return "Unknown_user_or_password";
          else
            return reply.errorForCallingUser;
          }
        else if (reply.errorForCallingProgrammer != null)
          return "API error: " + reply.errorForCallingProgrammer;
        else if (reply.internalError != null)
          return "Internal error: " + reply.internalError;
        else
          {
          // Only this branch stores the token, institutions, user and MFA status; a missing
          // mustChangePwd counts as false.
          _needsPasswordChange = reply.mustChangePwd == null ? false : reply.mustChangePwd;
          ConnToServer.getInstance(_destination)._accessToken = reply.accessToken;
          _institutions = reply.institutions;
          _realUser = reply.realUser;
          ConnToServer.getInstance(_destination)._mfaStatus = reply.mfaRequirement;
          if (reply.employment != null)
            _employment = reply.employment;
          if (_institutions == null)
            _institutions = new JsonInstitution[0];
          // With a single institution it is selected at once; if that throws, the catch below
          // returns the exception's message even though the token is already set.
          if (_institutions.length == 1) // may throw ex back in our face
            selectInstitution(_institutions[0]);
          return null;
          }
        }
      catch (Exception e)
        {
        e.printStackTrace();
        // Some exceptions have no message, so the exception's string form is used then, keeping
        // the result non-null on failure.
        return e.getMessage() != null ? e.getMessage() : e.toString();
        }
      }
    }
  
  /**
   * Returns null on success and a message otherwise. Inputs are checked locally first: missing
   * values, identical old and new passwords, and then the local password rules, so weak passwords
   * never reach the server.
   */
  public String changePassword(String old, String neu)
    {
    if (old == null || old.trim().isEmpty())
      return "old missing";
    else if (neu == null || neu.trim().isEmpty())
      return "new missing";
    else if (old.equals(neu))
      return "Unchanged";
    else
      {
      // MedicalUtils returns a non-null reason when the password breaks a rule; that reason is
      // translated for display.
      String problem = MedicalUtils.whyIsThisNotGoodPassword(neu);
      if (problem != null)
        return MedicalApp.i18n.translate(problem);
      else
        {
        try
          {
          SrChangeCredentials msg = new SrChangeCredentials();
          msg.password = old;
          msg.newpassword = neu;
          GeneralServerReply reply = postMessage(msg);
          if (reply.errorForCallingUser != null)
            return MedicalApp.i18n.translate(reply.errorForCallingUser);
          else if (reply.errorForCallingProgrammer != null)
            return "API error: " + reply.errorForCallingProgrammer;
          else if (reply.internalError != null)
            return "Internal error: " + reply.internalError;
          else
            {
            // The server accepted the change, so the request it made at logon is met.
            _needsPasswordChange = false;
            return null;
            }
          }
        catch (Exception e)
          {
          e.printStackTrace();
          return e.toString();
          }
        }
      }
    }
  
  /** True when the server asked the user to change the password */
  public boolean needsToChangePassword()
    {
    return _needsPasswordChange;
    }
  /**
   * Written by authenticate from the reply's mustChangePwd, cleared by changePassword on success
   * and by disconnect.
   */
  private boolean _needsPasswordChange;
  
  /**
   * Since the app's client and server might upgrade independently, we can't be sure if the user accepted the latest
   * version of terms of service. It could even be different on one and the same device if it's running on two servers
   * on different versions due to a migration/upgrade or something.
   * @return NeverRead, UpToDate or Modified 
   */
  public LegalReadings getTermsOfServiceStatus()
    {
    // Calling before authenticate only prints a warning; the comparison below still needs
    // _realUser. With accepted "3" and latest "4" the result is Modified, with both "4" UpToDate,
    // with none accepted NeverRead.
    if (_realUser == null || _latestTOS == null)
      System.err.println("getTermsOfServiceStatus() asked to early");
    if (_realUser.tosVersion == null)
      return LegalReadings.NeverRead;
    else if (_realUser.tosVersion.equals(_latestTOS))
      return LegalReadings.UpToDate;
    else
      return LegalReadings.Modified;
    }
    
  /**
   * Same rule as getTermsOfServiceStatus, applied to the privacy policy version the user accepted
   * against the latest one from authenticate.
   */
  public LegalReadings getPrivacyPolicyStatus()
    {
    if (_realUser == null || _latestPP == null)
      System.err.println("getPrivacyPolicyStatus() asked to early");
    if (_realUser.ppVersion == null)
      return LegalReadings.NeverRead;
    else if (_realUser.ppVersion.equals(_latestPP))
      return LegalReadings.UpToDate;
    else
      return LegalReadings.Modified;
    }
  
  /** Tells the server that the user has read the latest privacy policy and/or terms of service */
  public void updateLegalReadings(boolean pp, boolean tos)
    {
    // Nothing to report when both flags are false, so no request is sent.
    if (!pp && !tos)
      {
      System.err.println("Why would you say you read neither?");
      return;
      }
    SrTosPpReading msg = new SrTosPpReading();
    // The versions sent are the latest ones the server gave at logon, so the user is recorded as
    // accepting exactly what the status methods compare against.
    if (pp)
      msg.ppVersion = _latestPP;
    if (tos)
      msg.tosVersion = _latestTOS;
    try
      {
      // Failures are printed and swallowed, so the caller gets no signal and the status methods
      // keep returning the old result.
      postMessage(msg);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }
  
  private void ensureLoggedOn()
    {
    // The token lives on the shared connection, so a disconnect through any session on this
    // destination makes this throw.
    if (ConnToServer.getInstance(_destination)._accessToken == null)
      throw new RuntimeException("Not logged on");
    }
  
  private void ensureLoggedOnToInstitution()
    {
    ensureLoggedOn();
    if (_selectedInstitution == null)
      throw new RuntimeException("No institution selected");
    // A pending MFA code only prints a warning here; requests still go out.
    if (getMfaStatus() == MfaStatus.CodeNeeded)
      System.err.println("getMfaStatus() == MfaStatus.CodeNeeded");
    }
  
  // The 'me' of mine for RealUser
  public JsonRealUser getMe()
    {
    ensureLoggedOn();
    return _realUser;
    }
  
  // My URL for my photo that should identify me
  public String getMyProfileImageUrl()
    {
    ensureLoggedOnToInstitution();
    // Requires a selected institution, because the employment that holds the image URL belongs to
    // it.
    return _employment.profileImageUrl;
    }
  
  
  public boolean isAdministrator()
    {
    ensureLoggedOnToInstitution();
    // Missing employment or missing extra data both count as not an administrator.
    return _employment != null && _employment.extra != null && _employment.extra.isAdmin;
    }
  
  
  /** Get to know which institutions this user can log on to */
  public JsonInstitution[] getAvailableInstitutions()
    {
    ensureLoggedOn();
    return _institutions;
    }
  
  public void selectInstitution(JsonInstitution i) throws Exception
    {
    ensureLoggedOn();
    if (i == null)
      throw new IllegalArgumentException("Null institution provided");
    // Compared by reference: the very same object returns at once, while any other object, even
    // one for the same institution, reaches the check below and throws.
    if (i == _selectedInstitution)
      return;
    // A session is bound to one institution for its lifetime; switching means a new ServerSession
    // and a new logon.
    if (_selectedInstitution != null && _selectedInstitution != i)
      throw new RuntimeException("Cannot choose another institution. Log off and create a new instance of ServerSession and log on");
    
    SrSelectInstitution msg = new SrSelectInstitution();
    msg.institutionId = i.id;
    GeneralServerReply reply = postMessage(msg);
    if (reply.employment != null)
      _employment = reply.employment;
    // Set only after the server accepted the selection, so a failed request leaves no institution
    // selected and the call may be repeated.
    _selectedInstitution = i;
    
    // Warm up the websocket and the template caches in the background
    new Thread()
      {
      @Override
      public void run()
        {
        try
          {
          getWsConn();
          getInjuryTemplates(true);
          getIllnessTemplates(true);
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      }.start();
      
    }
  
  /** Upload a file and attach it to a treatment */
  public JsonAttachment attachFileToTreatment(JsonTreatment treatment, File f, String nameOrFilenameWillBeUsed) throws Exception
    {
    // The treatment id is sent and the problem left null, so the attachment belongs only to the
    // treatment.
    return uploadFile(f, nameOrFilenameWillBeUsed, null, treatment.id);
    }
  
  /** Upload a file and attach it to an injury or illness */
  public JsonAttachment attachFileToInjuryOrIllness(JsonProblem illnessOrInjury, File f, String nameOrFilenameWillBeUsed) throws Exception
    {
    // The reverse of attachFileToTreatment: the problem id is set and the treatment id left null.
    return uploadFile(f, nameOrFilenameWillBeUsed, illnessOrInjury.id, null);
    }
  
  /**
   * Computed on first use and then shared by every session in the process.
   */
  private static File APPDATA_FOLDER;
  /** %APPDATA%/sidemed on Windows or ~/.sidemed elsewhere */
  public static File getAppDataFolder()
    {
    if (APPDATA_FOLDER == null)
      {
      if (MedicalUtils.isWindows())
        APPDATA_FOLDER = new File(System.getenv("APPDATA"), "sidemed");
      else
        APPDATA_FOLDER = new File(System.getProperty("user.home"), ".sidemed");
      // The folder is created on first use so callers can write into it straight away; the result
      // of mkdirs is not checked.
      APPDATA_FOLDER.mkdirs();
      }
    return APPDATA_FOLDER;
    }
  
  
  /**
   * Get preferences that are personal only for this logged on user.
   * @return A new, empty preferences object of this type for the logged on user
   */
  public JsonPreferences findOrCreatePreferencesForUser(MedicalConstants.PreferencesType type) throws Exception
    {
    ensureLoggedOn();
    // Built locally with no server request; calculateId runs last, once the user and type are set.
    JsonPreferences ret = new JsonPreferences();
    ret.realUser = getMe().id;
    ret.theType = type;
    ret.calculateId();
    
    return ret;
    }
  
  /**
   * Get preferences that are the same for this whole institution.
   * @return A new, empty preferences object of this type for the selected institution
   */
  public JsonPreferences findOrCreatePreferencesForInstitution(MedicalConstants.PreferencesType type) throws Exception
    {
    ensureLoggedOnToInstitution();
    // Prints a warning, since institution preferences are expected to arrive from the server in
    // replies; see suckTemplatesAndPrefsFrom.
    System.err.println("Hope this is the first time this institution uses " + type + " because the server is supposed to take the initiative and send this");
    JsonPreferences ret = new JsonPreferences();
    ret.institution = _selectedInstitution.id;
    ret.theType = type;
    ret.calculateId();
    
    return ret;
    }
  
  
  /**
   * Per-session cache of other users; each entry wraps the user in a VolatileObject whose get()
   * returns null when the entry is no longer valid, which triggers a fresh request.
   */
  private ConcurrentHashMap<Long,VolatileObject<JsonRealUser>> _usersCache = new ConcurrentHashMap<>();
  private static File TMP_FOLDER;
  /**
   * Megabyte count used in the size message of uploadFile.
   */
  public static final int MAX_UPLOAD_FILE_MB = 100;
  /**
   * The same limit in bytes: 100 × 1024 × 1024 = 104857600. A 104857601-byte file is refused
   * before any request.
   */
  public static final int MAX_UPLOAD_FILE_SIZE = 104857600;
  
  /** Get one user by id, cached for a while. Returns null if the server can't deliver it */
  public JsonRealUser findUser(long id)
    {
    // The logged-on user is answered from memory without consulting the cache or the server.
    if (_realUser != null && _realUser.id == id)
      return _realUser;
    
    VolatileObject<JsonRealUser> cached = _usersCache.get(id);
    JsonRealUser ret = cached == null ? null : cached.get();
    
    // A miss or an entry that is no longer valid leads to one request; on failure the error is
    // printed and null returned, and nothing is cached.
    if (ret == null)
      {
      SrGetRealUser msg = new SrGetRealUser();
      msg.id = id;
      GeneralServerReply gsr;
      try
        {
        gsr = postMessage(msg);
        if (gsr.realUser == null)
          throw new RuntimeException("gsr.realUser null");
        ret = gsr.realUser;
        // Cached with 600 as the VolatileObject's second argument, against 300 for patients.
        _usersCache.put(id, new VolatileObject<>(ret, 600));
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      }
    
    return ret;
    }
  
  public JsonPreferences findOrCreatePreferencesForEmployment(MedicalConstants.PreferencesType type) throws Exception
    {
    // Employment preferences belong to both the user and the institution, so both ids are set
    // before calculateId.
    ensureLoggedOnToInstitution();
    System.err.println("Hope this is the first time this employment uses " + type + " because the server is supposed to take the initiative and send this");
    JsonPreferences ret = new JsonPreferences();
    ret.institution = _selectedInstitution.id;
    ret.realUser = getMe().id;
    ret.theType = type;
    ret.calculateId();
    
    return ret;
    }
  
  /**
   * One page of merged, sorted events; nextPageId is passed back as pageId to fetch the following
   * page.
   */
  public static class EventLogReply
    {
    public HealthCareEvent[] events;
    public String nextPageId;
    }
  
  /** One page of the event log for a group */
  public EventLogReply getEventLog(JsonGroup g, String pageId) throws Exception
    {
    // Group filter only, no type filter, 50 results per page, and all events rather than only
    // those needing attention.
    return getEventLog(g, null, null, pageId, 50, false);
    }

  public EventLogReply getEventLog(JsonGroup groupFilter, JsonPatient patientFilter, SrGetEventLog.EventLogType typeFilter, String pageId, int maxResults, boolean onlyStuffThatNeedsAttention) throws Exception
    {
    // At least one filter is required; when both are given the group is dropped and only the
    // patient is used.
    if (groupFilter == null && patientFilter == null)
      throw new IllegalArgumentException("You must either use a groupFilter or patientFilter");
    if (groupFilter != null && patientFilter != null)
      {
      System.err.println("Either use a groupFilter XOR patientFilter. The patient will be used.");
      groupFilter = null;
      }
        
    SrGetEventLog msg = new SrGetEventLog();
    msg.group = groupFilter;
    msg.patientId = patientFilter == null ? null : patientFilter.id;
    msg.pageId = pageId;
    // Values below 1 fall back to 50, so 0 or -5 both ask for 50 events.
    msg.maxResults = maxResults < 1 ? 50 : maxResults;
    msg.filteredType = typeFilter;
    msg.onlyStuffThatNeedsAttention = onlyStuffThatNeedsAttention;
    
    GeneralServerReply reply = postMessage(msg);
    
    EventLogReply ret = new EventLogReply();
    // The server's page id for the following request; the caller passes it back to continue.
    ret.nextPageId = reply.pageId;
    
    // Merge all kinds of events in the reply into one sorted array
    
    ArrayList<HealthCareEvent> all = new ArrayList<>(
        (reply.mixedProblems == null ? 0 : reply.mixedProblems.length)
      + (reply.injuries == null ? 0 : reply.injuries.length)
      + (reply.illnesses == null ? 0 : reply.illnesses.length)
      + (reply.treatments == null ? 0 : reply.treatments.length)
      + (reply.notes == null ? 0 : reply.notes.length)
      + (reply.treatments == null ? 0 : reply.treatments.length)
      + (reply.selfReportings == null ? 0 : reply.selfReportings.length));
    
    // Every kind of event the reply carries is added into one list, so callers page through one
    // timeline rather than separate lists.
    if (reply.mixedProblems != null)
      all.addAll(Arrays.asList(reply.mixedProblems));
    if (reply.injuries != null)
      all.addAll(Arrays.asList(reply.injuries));
    if (reply.illnesses != null)
      all.addAll(Arrays.asList(reply.illnesses));
    if (reply.treatments != null)
      all.addAll(Arrays.asList(reply.treatments));
    if (reply.notes != null)
      all.addAll(Arrays.asList(reply.notes));
    if (reply.selfReportings != null)
      all.addAll(Arrays.asList(reply.selfReportings));
    
    ret.events = all.toArray(new HealthCareEvent[all.size()]);
    // Sorted with HealthCareEvent's natural order, so events of different kinds interleave by that
    // order rather than by kind.
    Arrays.sort(ret.events);
    
    return ret;
    }
  
  /** Downloads the attachment into the local tmp folder unless it's already there; it's deleted when the JVM exits */
  public File downloadAttachment(JsonAttachment attachment) throws Exception
    {
    // The tmp folder is created lazily under the app data folder and shared by all sessions.
    if (TMP_FOLDER == null)
      {
      TMP_FOLDER = new File(getAppDataFolder(), "tmp");
      TMP_FOLDER.mkdirs();
      }
    
    // Each attachment gets its own folder named by its id, so two attachments with the same file
    // name do not overwrite each other.
    File localFolder = new File(TMP_FOLDER, String.valueOf(attachment.id));
    File localFile = new File(localFolder, attachment.name);
    // Runs before any download, so a name that resolves outside the attachment's folder throws
    // IOException and nothing is written.
    ensureInsideFolder(localFolder, localFile);
    // A file already present is reused without contacting the server; that is why a broken
    // download must not leave a partial file behind.
    if (!localFile.exists())
      {
      localFile.getParentFile().mkdirs();
      try
        {
        ConnToServer.getInstance(_destination).downloadAttachment(localFile, attachment);
        }
      catch (Exception e)
        {
        // A broken transfer leaves no partial file for the next call to reuse.
        localFile.delete();
        throw e;
        }
      // Registered only after a complete download, so the cached copy lives until the JVM exits.
      localFile.deleteOnExit();
      }
    
    return localFile;
    }
  
  private static void ensureInsideFolder(File folder, File file) throws IOException
    {
    // The separator is appended so a sibling folder sharing the prefix is rejected: with base
    // "tmp/12/", a file at "tmp/123/x" does not start with it. A name such as "../../x"
    // canonicalises outside the base and also fails.
    String base = folder.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base))
      throw new IOException("Attachment name points outside its folder: " + file.getName());
    }
  
  /**
   * Registers the attachment on the server and streams the file to it
   * @return not null
   */
  private JsonAttachment uploadFile(File f, String nameOrFilenameWillBeUsed, Long problem, Long treatment) throws Exception
    {
    // Checked before the server is contacted.
    if (f.length() > MAX_UPLOAD_FILE_SIZE)
      throw new IllegalArgumentException("Max size is 100MB");
    // Two steps: this request registers the attachment and returns its record, then the bytes are
    // streamed against that record.
    SrInitiateAttachmentUpload msg = new SrInitiateAttachmentUpload();
    msg.capsule = new JsonAttachment();
    // The MIME type is whatever the file URL connection reports for this file.
    URLConnection fileConnection = f.toURI().toURL().openConnection();
    msg.capsule.mime = fileConnection.getContentType();
    // Asking for the type opened the file, so it is closed again.
    fileConnection.getInputStream().close();
    // A null or empty name falls back to the file's own name.
    msg.capsule.name = nameOrFilenameWillBeUsed == null || nameOrFilenameWillBeUsed.isEmpty() ? f.getName() : nameOrFilenameWillBeUsed;
    msg.capsule.problem = problem;
    msg.capsule.treatment = treatment;
    GeneralServerReply reply = postMessage(msg);
    
    // The first attachment of the reply is assumed to be the one just registered; it is both the
    // stream target and the returned value.
    ConnToServer.getInstance(_destination).streamAttachmentToServer(f, reply.attachments[0]);
    return reply.attachments[0];
    }


  /** Callback from Preferences.saviour */
  @Override
  public void save(Preferences p)
    {
    // Preferences call back here when they change; the whole object is sent as JSON, and a failure
    // is printed without reaching Preferences.
    SrSavePrefs msg = new SrSavePrefs();
    msg.data = p.toJson();
    try
      {
      postMessage(msg);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }
  
  /**
   * Container for getPatientDetails and getPlayerSummaryForGroup results; fields not asked for
   * stay as the reply delivered them, possibly null.
   */
  public static class PatientPackage
    {
    public JsonPatientSummary summary;
    public JsonProblem[] injuries;
    public JsonProblem[] illnesses;
    public JsonNotes[] notes;
    public JsonTreatment[] treatments;
    public JsonPain[] pain;
    }
  
  /** Get details about one patient in a selectable summary */
  public PatientPackage getPatientDetails(long patientId,
                                          Date from, Date to,
                                          boolean withInjuries, boolean withIllnesses, boolean withNotes, boolean withTreatments, boolean withPain) throws Exception
    {
    // A query with the same key as one now running is swapped for it, so both callers wait on one
    // server call instead of sending two.
    PatientDetailsQuery q = new PatientDetailsQuery(patientId, from, to, withInjuries, withIllnesses, withNotes, withTreatments, withPain);
    PatientDetailsQuery inProgress = _patientDetailsQueries.get(q.id);
    if (inProgress != null)
      q = inProgress;
    // get is synchronized on the query, so a second caller blocks until the first finishes and
    // then receives the same reply.
    return q.get(); // this is where we will wait
    }

  /**
   * Holds only queries whose request is running; get removes its entry in finally, so completed
   * results are not kept here.
   */
  private ConcurrentHashMap<String,PatientDetailsQuery> _patientDetailsQueries = new ConcurrentHashMap<>();
  private class PatientDetailsQuery // identical queries running at the same time share one server call
    {
    public final String id;
    public final long patientId;
    public final Date from, to;
    public final boolean withInjuries, withIllnesses, withNotes, withTreatments, withPain;
    private transient PatientPackage reply;

    /**
     * The constructor settles the parameters into a key so identical requests made moments apart
     * map to the same id.
     */
    private PatientDetailsQuery(long patientId, final Date from, Date to, boolean withInjuries, boolean withIllnesses, boolean withNotes, boolean withTreatments, boolean withPain)
      {
      // An end time within 10 seconds of now is pushed to the last millisecond of its UTC day.
      // Example: to = 1,000,000,000,000 ms; 1,000,000,000,000 % 86,400,000 = 6,400,000, so the day
      // starts at 999,993,600,000 and to becomes 1,000,079,999,999. Two calls a few seconds apart
      // then build the same id.
      if (to != null && Math.abs(to.getTime() - System.currentTimeMillis()) < 10000L) // it's now
        {
        long day = 24L * 60 * 60 * 1000L;
        to = new Date(to.getTime() - (to.getTime() % day) + day -1L); // last millisecond of the (UTC) day
        }
      this.patientId = patientId;
      this.from = from;
      this.to = to;
      this.withInjuries = withInjuries;
      this.withIllnesses = withIllnesses;
      this.withNotes = withNotes;
      this.withTreatments = withTreatments;
      this.withPain = withPain;
      // The key is the string concatenation of all parameters, dates in their toString form and
      // null as "null", so any differing parameter yields a different query.
      this.id = ""+patientId+from+to+withInjuries+withIllnesses+withNotes+withTreatments+withPain;
      }

    private synchronized PatientPackage get() throws Exception
      {
      // When an earlier caller of this same object already filled the reply, it is returned
      // without another request.
      if (reply == null)
        try
          {
          // Registered while the monitor is held, so callers arriving during the request find this
          // object and queue on it.
          _patientDetailsQueries.put(this.id, this);
          ensureLoggedOnToInstitution();
          SrGetPatientDetails msg = new SrGetPatientDetails();
          msg.id = patientId;
          msg.from = from == null ? null : from.getTime();
          msg.to = to == null ? null : to.getTime();
          msg.withIllnesses = withIllnesses;
          msg.withInjuries = withInjuries;
          msg.withNotes = withNotes;
          msg.withPain = withPain;
          msg.withTreatments = withTreatments;
          GeneralServerReply gsr = postMessage(msg);
          PatientPackage ret = new PatientPackage();
          ret.illnesses = gsr.illnesses;
          ret.injuries = gsr.injuries;
          ret.notes = gsr.notes;
          ret.treatments = gsr.treatments;
          // A summary is taken only when the reply holds exactly one; otherwise it stays null.
          ret.summary = gsr.summaries == null || gsr.summaries.length != 1 ? null : gsr.summaries[0];
          ret.pain = gsr.pain;
          // Stored only on success; if the request threw, reply stays null and a waiting caller
          // sends the request again itself.
          reply = ret;
          }
        finally
          {
          // Removed whether or not the request succeeded, so a failure does not block later
          // identical queries.
          _patientDetailsQueries.remove(this.id);
          }
      return reply;
      }

    }

  public JsonPain[] getPain(JsonProblem p) throws Exception
    {
    if (p == null)
      throw new IllegalArgumentException("p == null");
    ensureLoggedOnToInstitution();
    SrGetPain msg = new SrGetPain();
    msg.problemId = p.id;
    GeneralServerReply gsr = postMessage(msg);
    // An empty array rather than null when the problem has no pain entries, so callers can loop
    // without a null check.
    return gsr.pain == null ? new JsonPain[0] : gsr.pain;
    }


  /** One package per patient summary in the group, only the summary is filled in */
  public PatientPackage[] getPlayerSummaryForGroup(JsonGroup group) throws Exception
    {
    if (group == null)
      throw new IllegalArgumentException("No group");
    ensureLoggedOnToInstitution();
    SrGetPatientSummaries msg = new SrGetPatientSummaries();
    msg.group = group;
    GeneralServerReply gsr = postMessage(msg);
    // One package per summary, with only the summary field filled; no summaries in the reply gives
    // an empty array. Three summaries give three packages.
    PatientPackage[] ret = gsr.summaries == null ? new PatientPackage[0] : new PatientPackage[gsr.summaries.length];
    for (int i = 0; i < ret.length; i++)
      {
      ret[i] = new PatientPackage();
      ret[i].summary = gsr.summaries[i];
      }
    return ret;
    }

  
  
  public static class ProblemPackage
    {
    public JsonNotes[] notes;
    public JsonTreatment[] treatments;
    public JsonPain[] pain;
    public JsonAttachment[] attachments;
    }
  
  /** Notes, treatments, pain and attachments linked to an injury or illness */
  public ProblemPackage getStuffLinkedToProblem(JsonProblem problem, boolean withNotes, boolean withTreatments, boolean withPain, boolean withAttachments) throws Exception
    {
    ProblemPackage ret = new ProblemPackage();
    // When nothing is asked for, no request is made and the package comes back with all fields
    // null.
    if (!withNotes && !withTreatments && !withPain && !withAttachments)
      System.err.println("You're really asking for nothing in getStuffLinkedToProblem(..)");
    else
      {
      SrGetProblemDetails msg = new SrGetProblemDetails();
      msg.id = problem.id;
      msg.withNotes = withNotes;
      msg.withPain = withPain;
      msg.withTreatments = withTreatments;
      msg.withAttachments = withAttachments;
      GeneralServerReply gsr = postMessage(msg);
      ret.notes = gsr.notes;
      ret.treatments = gsr.treatments;
      ret.attachments = gsr.attachments;
      ret.pain = gsr.pain;
      }
    return ret;
    }
  
  public static class TreatmentPackage
    {
    public JsonAttachment[] attachments;
    }
  
  public TreatmentPackage getStuffLinkedToTreatment(JsonTreatment treatment) throws Exception
    {
    TreatmentPackage ret = new TreatmentPackage();
    SrGetTreatmentDetails msg = new SrGetTreatmentDetails();
    msg.id = treatment.id;
    // Attachments are the only thing a treatment has linked to it here, so they are always
    // requested.
    msg.withAttachments = true;
    GeneralServerReply gsr = postMessage(msg);
    ret.attachments = gsr.attachments;
    return ret;
    }
  
  /** Unless deleted ones are wanted, drops hidden global templates and soft deleted institution templates */
  private <T extends JsonGenericTemplate> T[] prepareArray(T[] incoming, boolean canHaveDeleted)
    {
    // Returned as is when deleted entries are wanted or there is nothing to filter; the array
    // returned then is the cached array itself, shared with every other caller.
    if (canHaveDeleted || incoming == null || incoming.length == 0)
      return incoming;
    // If the institution's hidden-template preferences cannot be loaded, the error is printed and
    // no global template is hidden.
    Preferences hidden = null;
    try
      {
      hidden = Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.HiddenTemplates, this);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    ArrayList<T> ret = new ArrayList<>(incoming.length);
    for (int i = 0, length = incoming.length; i < length; i++)
      {
      // Global templates (no institution) cannot be deleted, only hidden per institution by a
      // "hidden.<id>" preference set to true; institution templates are dropped when their deleted
      // flag is set.
      if (incoming[i].institution == null)
        {
        if (hidden != null && hidden.existsTrueBoolean("hidden." + incoming[i].id))
          System.currentTimeMillis();
        else
          ret.add(incoming[i]);
        }
      else if (!incoming[i].isDeleted)
        ret.add(incoming[i]);
      }
    // The result array is built with the runtime class of the first element, so callers can cast
    // it to the concrete template array type.
    return ret.toArray((T[])Array.newInstance(incoming[0].getClass(), ret.size()));
    }
  
  
  
  /**
   * Static, so injury-template loading is serialised across all sessions, including the warm-up
   * thread started by selectInstitution.
   */
  private static final Object ICD10_INJURY_LOCK = new Object();
 
  /** Served from the template cache, asks the server only when nothing is cached */
  public JsonTemplateForInjury[] getInjuryTemplates(boolean softDeletedToo) throws Exception
    {
    synchronized (ICD10_INJURY_LOCK)
      {
      // The cache fills from any reply holding an injury template array, not only from explicit
      // template requests.
      JsonTemplateForInjury[] cached = (JsonTemplateForInjury[])_templateArrayCacheByComponentType.get(JsonTemplateForInjury.class);
      if (cached != null)
        return prepareArray(cached, softDeletedToo);
      else
        return prepareArray(getTemplates(JsonTemplateForInjury.class).injuryTemplates, softDeletedToo);
      }
    }
  
  public JsonTemplateForInjury findTemplateForInjury(long id) throws Exception
    {
    // Looks in the full list including soft-deleted entries, so ids referenced by older records
    // are still found.
    return (JsonTemplateForInjury) find(getInjuryTemplates(true), id);
    }
  
  /**
   * Linear search; on a miss the template list of that type is requested again, in case it changed
   * on the server, and the refreshed cached copy is searched once more. Null means not found even
   * then.
   */
  private JsonGenericTemplate find(JsonGenericTemplate[] array, long id) throws Exception
    {
    if (array == null)
      {
      System.err.println("Weird to get a null array in private static JsonGenericTemplate find(JsonGenericTemplate[], " + id + ")");
      return null;
      }
    for (JsonGenericTemplate next : array)
      if (Objects.equals(next.id, id))
        return next;
    
    System.err.println("Did someone insert " + id + " into " + array.getClass().getComponentType().getSimpleName() + " on runtime?");
    // The reply is not read directly; postMessage has already put its arrays into the cache, which
    // is read on the next line.
    getTemplates(array.getClass().getComponentType());
    array = (JsonGenericTemplate[])_templateArrayCacheByComponentType.get(array.getClass().getComponentType());
    for (JsonGenericTemplate next : array)
      if (Objects.equals(next.id, id))
        return next;

    System.err.println("Really weird not to find " + id + " " + array.getClass().getComponentType().getSimpleName());
    return null;
    }
  
  public JsonTemplateForInjuryType findTemplateForInjuryType(long id) throws Exception
    {
    return (JsonTemplateForInjuryType) find(getInjuryTypes(true), id);
    }
  
  public JsonTemplateForInjuryType[] getInjuryTypes(boolean softDeletedToo) throws Exception
    {
    // Same cache-then-server pattern as injury templates, but without a lock, so two concurrent
    // first calls may both send a request.
    JsonTemplateForInjuryType[] cached = (JsonTemplateForInjuryType[])_templateArrayCacheByComponentType.get(JsonTemplateForInjuryType.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForInjuryType.class).injuryTypes, softDeletedToo);
    }
  
  public JsonTemplateForInjuryMechanism findTemplateForInjuryMechanism(long id) throws Exception
    {
    return (JsonTemplateForInjuryMechanism) find(getInjuryMechanisms(true), id);
    }
  
  public JsonTemplateForInjuryMechanism[] getInjuryMechanisms(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForInjuryMechanism[] cached = (JsonTemplateForInjuryMechanism[])_templateArrayCacheByComponentType.get(JsonTemplateForInjuryMechanism.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForInjuryMechanism.class).injuryMechanisms, softDeletedToo);
    }
  
  public JsonTemplateForInjuryClassification findTemplateForInjuryClassification(long id) throws Exception
    {
    return (JsonTemplateForInjuryClassification) find(getInjuryClassifications(true), id);
    }
  
  public JsonTemplateForInjuryClassification[] getInjuryClassifications(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForInjuryClassification[] cached = (JsonTemplateForInjuryClassification[])_templateArrayCacheByComponentType.get(JsonTemplateForInjuryClassification.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForInjuryClassification.class).injuryClassifications, softDeletedToo);
    }

  
  public JsonTemplateForIllness findTemplateForIllness(long id) throws Exception
    {
    return (JsonTemplateForIllness) find(getIllnessTemplates(true), id);
    }
  
  /**
   * Serves the illness-template getter the way ICD10_INJURY_LOCK serves the injury one.
   */
  private static final Object ICD10_ILLNESS_LOCK = new Object();
  /**
   * Created on demand by getWsConn and dropped by disconnect; volatile so the unlocked null check
   * in getWsConn sees a socket another thread created.
   */
  private volatile WsConn _ws;
  
  public JsonTemplateForIllness[] getIllnessTemplates(boolean softDeletedToo) throws Exception
    {
    synchronized (ICD10_ILLNESS_LOCK)
      {
      JsonTemplateForIllness[] cached = (JsonTemplateForIllness[])_templateArrayCacheByComponentType.get(JsonTemplateForIllness.class);
      if (cached != null)
        return prepareArray(cached, softDeletedToo);
      else
        return prepareArray(getTemplates(JsonTemplateForIllness.class).illnessTemplates, softDeletedToo);
      }
    }
  
  /** For the icd10 list */
  public List<JsonTemplateForIllness> findIllnessTemplate(String search) throws Exception
    {
    // Searches only templates still in use and ranks those whose ids appear in the institution's
    // IllnessCodeUsage preferences first; saveIllness adds to those.
    return searchIn(getIllnessTemplates(false), search, Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.IllnessCodeUsage, this).toLongKeySet());
    }
  
  /** For the icd10 list */
  public List<JsonTemplateForInjury> findInjuryTemplate(String search) throws Exception
    {
    // Injury counterpart of findIllnessTemplate, ranked by the InjuryCodeUsage preferences that
    // saveInjury keeps up to date.
    return searchIn(getInjuryTemplates(false), search, Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.InjuryCodeUsage, this).toLongKeySet());
    }

  /** Lazily creates the websocket connection for this session */
  public WsConn getWsConn()
    {
    // The socket is authorised with the current token, so it can be made only after logon and
    // institution selection.
    ensureLoggedOnToInstitution();
    // Double-checked creation: the first test avoids the lock once a socket exists, and the
    // second, under the lock, stops two threads each creating one.
    if (_ws == null)
      synchronized (_wsCreationLock)
        {
        if (_ws == null)
          _ws = new WsConn(ConnToServer.getInstance(_destination)._accessToken, _destination);
        }
    return _ws;
    }
  /**
   * Guards the creation of _ws in getWsConn and its release in disconnect.
   */
  private Object _wsCreationLock = new Object();
  
  /** Used both by illness and injury template search; previously used templates come first */
  private static List searchIn(final JsonTemplateForInjuryOrIllness[] all, String search, final Set<Long> used)
    {
    // An empty or blank search returns every template as a list view of the array, in array order
    // and without setting usedBefore.
    long time = System.currentTimeMillis();
    if (search == null || search.trim().isEmpty())
      return Arrays.asList(all);
    else
      {
      // The search is lower-cased and split on single spaces; each template decides with matches
      // whether it fits all terms.
      String[] terms = search.toLowerCase().split(" ");
      ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
      
      for (JsonTemplateForInjuryOrIllness next : all)
        {
        if (next.matches(terms))
          {
          ret.add(next);
          
          // The flag is set on the template object itself, which is shared through the template
          // cache, so it stays until the next search sets it again.
          next.usedBefore = used.contains(next.id);
          }
        }
      time = System.currentTimeMillis();
      // Templates used before come first, then each group follows the templates' own order. With
      // used = {7} and matches 3 and 7, the result is 7 then 3.
      Collections.sort(ret, new Comparator<JsonTemplateForInjuryOrIllness>()
        {
        @Override public int compare(JsonTemplateForInjuryOrIllness o1, JsonTemplateForInjuryOrIllness o2)
          {
          boolean u1 = used.contains(o1.id);
          boolean u2 = used.contains(o2.id);
          
          if (u1 != u2)
            return u1 ? -1 : 1;
          
          return o1.compareTo(o2);
          }
        });
      return ret;
      }
    }
  
  
  
  public JsonTemplateForIllnessClassification findTemplateForIllnessClassification(long id) throws Exception
    {
    return (JsonTemplateForIllnessClassification) find(getIllnessClassifications(true), id);
    }
  
  public JsonTemplateForIllnessClassification[] getIllnessClassifications(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForIllnessClassification[] cached = (JsonTemplateForIllnessClassification[])_templateArrayCacheByComponentType.get(JsonTemplateForIllnessClassification.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForIllnessClassification.class).illnessClassifications, softDeletedToo);
    }
  
  public JsonTemplateForTreatmentType findTemplateForTreatmentType(long id) throws Exception
    {
    return (JsonTemplateForTreatmentType) find(getTreatmentTypes(true), id);
    }
  
  public JsonTemplateForTreatmentType[] getTreatmentTypes(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForTreatmentType[] cached = (JsonTemplateForTreatmentType[])_templateArrayCacheByComponentType.get(JsonTemplateForTreatmentType.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForTreatmentType.class).treatmentTypes, softDeletedToo);
    }
  
  public JsonTemplateForActivity findTemplateForActivity(long id) throws Exception
    {
    return (JsonTemplateForActivity) find(getActivityTemplates(true), id);
    }
  
  public JsonTemplateForActivity[] getActivityTemplates(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForActivity[] cached = (JsonTemplateForActivity[])_templateArrayCacheByComponentType.get(JsonTemplateForActivity.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForActivity.class).activityTemplates, softDeletedToo);
    }
  
  public JsonTemplateForTrainingStatus findTemplateForTrainingStatus(long id) throws Exception
    {
    return (JsonTemplateForTrainingStatus) find(getTrainingStatusTemplates(true), id);
    }

  public JsonTemplateForTrainingStatus[] getTrainingStatusTemplates(boolean softDeletedToo) throws Exception
    {
    JsonTemplateForTrainingStatus[] cached = (JsonTemplateForTrainingStatus[])_templateArrayCacheByComponentType.get(JsonTemplateForTrainingStatus.class);
    if (cached != null)
      return prepareArray(cached, softDeletedToo);
    else
      return prepareArray(getTemplates(JsonTemplateForTrainingStatus.class).trainingStatusTemplates, softDeletedToo);
    }

  /**
   * Returns the reply's array as is, which may be null when the server sends no groups.
   */
  public JsonGroup[] getGroups() throws Exception
    {
    ensureLoggedOnToInstitution();
    SrGetGroups msg = new SrGetGroups();
    GeneralServerReply gsr = postMessage(msg);
    return gsr.groups;
    }
  
  
  /**
   * Per-session patient cache filled by getPatients and updateImportantInformation, each entry
   * created with 300 as its VolatileObject argument.
   */
  private ConcurrentHashMap<Long,VolatileObject<JsonPatient>> _patientsCache = new ConcurrentHashMap<>();
  
  /** Get one patient by id, cached for a while */
  public JsonPatient findPatient(long id) throws Exception
    {
    VolatileObject<JsonPatient> cached = _patientsCache.get(id);
    JsonPatient ret = cached == null ? null : cached.get();
    // On a miss the patient is fetched by id; getPatients fills the cache, which is then read
    // again. Null comes back when the server did not return that patient.
    if (ret == null)
      getPatients(new Long[] {id});
    cached = _patientsCache.get(id);
    ret = cached == null ? null : cached.get();
    return ret;
    }
  
  /**
   * @return The patients of the group as delivered by the server 
   */
  public JsonPatient[] getPatients(JsonGroup group) throws Exception
    {
    if (group == null)
      throw new IllegalArgumentException("No group provided");
    // A group must carry its patient ids, since the request sends those ids rather than the group.
    if (group.patients == null)
      throw new IllegalArgumentException("No patients in group");
      
    return getPatients(group.patients);
    }
  
  private JsonPatient[] getPatients(Long[] ids) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrGetPatients msg = new SrGetPatients();
    msg.ids = ids;
    GeneralServerReply gsr = postMessage(msg);
    // Every returned patient is cached, so later findPatient calls for them need no request.
    if (gsr.patients != null)
      for (JsonPatient next : gsr.patients)
        _patientsCache.put(next.id, new VolatileObject<>(next, 300));
    return gsr.patients;
    }
  
  
  /** Posts a request, throws on errors in the reply and caches templates and preferences found in it */
  private GeneralServerReply postMessage(ServerRequest msg) throws Exception
    {
    // Order matters: an error reply throws before anything from it is cached or handed to
    // Preferences. SrAuthenticate replies come back with their errors, for authenticate to inspect.
    GeneralServerReply ret = ConnToServer.getInstance(_destination).postMessage(msg);
    // Every request but authentication turns error replies into exceptions here.
    if (!(msg instanceof SrAuthenticate))
      ret.throwOnErrors();
    ret.fixKnownIssues();
    // Runs on every successful reply, so the template cache and preferences stay current with
    // whatever the server sends, not only with explicit template requests.
    suckTemplatesAndPrefsFrom(ret);
    return ret;
    }
  
  private GeneralServerReply getTemplates(Class c) throws Exception
    {
    // Any class other than injury or illness templates is still fetched; only a message is
    // printed.
    if (c != JsonTemplateForInjury.class && c != JsonTemplateForIllness.class)
      System.err.println("Tobin thought this would never be called again: private GeneralServerReply getTemplates(" + c.getName() + ") throws Exception");
    ensureLoggedOnToInstitution();
    SrGetTemplates msg = new SrGetTemplates();
    // The server picks the template kind from the fully qualified class name.
    msg.className = c.getName();
    return postMessage(msg);
    }
  
  /**
   * Maps a template component class, such as JsonTemplateForInjury, to the latest array of that
   * class from any reply; a newer array replaces the older one, and saveTemplate removes the entry
   * so the next getter refetches.
   */
  private ConcurrentHashMap<Class,Object[]> _templateArrayCacheByComponentType = new ConcurrentHashMap<>();

  /**
   * Caches every non null template array of the reply by its component type and hands received preferences over to Preferences
   */
  private void suckTemplatesAndPrefsFrom(GeneralServerReply reply)
    {
    // Arrays are sorted before caching, so getters hand out lists in that order.
    reply.tryToSortSortableArrays();
    
    try
      {
      // Uses reflection over the reply class's own declared fields, so a new template array field
      // is cached without any change here.
      for (Field f : reply.getClass().getDeclaredFields())
        if (f.getType().isArray() && JsonGenericTemplate.class.isAssignableFrom(f.getType().getComponentType()))
          {
          Object[] arr = (Object[])f.get(reply);
          if (arr != null)
            _templateArrayCacheByComponentType.put(f.getType().getComponentType(), arr);
          }
      }
    catch (Throwable t)
      {
      // A reflection failure is printed and ignored, leaving the preferences step below to run.
      t.printStackTrace();
      }
    
    if (reply.prefs != null)
      for (JsonPreferences next : reply.prefs)
        {
        // Each preference object from the server is handed to Preferences along with this session.
        Preferences.incomingFromServer(next, this);
        }
    }
  

  public JsonSelfReporting findSelfReporting(long id) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrGetSelfReporting msg = new SrGetSelfReporting();
    msg.id = id;
    GeneralServerReply gsr = postMessage(msg);
    // Null when the reply does not hold exactly one entry.
    if (gsr.selfReportings == null || gsr.selfReportings.length != 1)
      {
      System.err.println("Very weird not to receive anything in findSelfReporting(" + id + ")");
      return null;
      }
    else
      return gsr.selfReportings[0];
    }
  
  
  public JsonSelfReporting setRead(JsonSelfReporting sr, boolean read) throws Exception
    {
    // A null argument returns null without any request.
    if (sr == null)
      return sr;
    ensureLoggedOnToInstitution();
    // When the read state already matches, nothing is sent and the same object comes back.
    if (sr.isRead() == read)
      {
      System.err.println("Self Reporting " + sr.id + " is already isRead=" + sr.isRead());
      return sr;
      }
    SrSetSelfReportingRead msg = new SrSetSelfReportingRead();
    msg.id = sr.id;
    msg.read = read;
    
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.selfReportings == null || gsr.selfReportings.length != 1)
      {
      System.err.println("Very weird not to receive anything when setting JsonSelfReporting " + sr.id + ", read=" + read);
      // On an unexpected reply the unchanged input object is returned, so its read state still
      // reflects the old value.
      return sr;
      }
    else
      return gsr.selfReportings[0];
    }
  
  
  public JsonPatient updateImportantInformation(JsonPatient p, String txt) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrUpdateImportantInformation msg = new SrUpdateImportantInformation();
    msg.importantInformation = txt;
    msg.patient = p.id;
    GeneralServerReply gsr = postMessage(msg);
    // Checks the reply's error again and throws it as a plain Exception with the most useful
    // message.
    if (gsr.getMostUsefulerror() != null)
      throw new Exception(gsr.getMostUsefulerror());
    // A single patient in the reply is taken as the updated record and also refreshes the patient
    // cache.
    if (gsr.patients != null && gsr.patients.length == 1)
      {
      p = gsr.patients[0];
      _patientsCache.put(p.id, new VolatileObject<>(p, 300));
      return p;
      }
    else
      {
      System.err.println("Weird reply in SrUpdateImportantInformation: " + JsonUtils.toJson(gsr));
      // Otherwise only the local object is updated with the new text, and the cache is left as it
      // was.
      p.importantInformation = txt;
      return p;
      }
    }
  
  
  /**
   * Arrays start empty, so callers need no null checks when a category is missing.
   */
  public static class RecipientsForChat
    {
    public JsonPatient[] athletes = new JsonPatient[0];
    public JsonXpsTrainer[] trainers = new JsonXpsTrainer[0];
    public JsonXpsGroupForTrainerChat[] groups = new JsonXpsGroupForTrainerChat[0];
    
    /**
     * Counts only trainers and groups; an athlete alone leaves the result empty.
     */
    public boolean isEmpty()
      {
      boolean te = trainers == null || trainers.length == 0;
      boolean ge = groups == null || groups.length == 0;
      return te && ge;
      }
    }
  
  
  /**
   * @param p - the athlete the chat is about
   * @param includeLoggedOnUser - set to false to leave out the logged on user from the trainers
   * @param includeAthlete - set to false to leave out the athlete
   * @return not null, containing trainers, groups and optionally the athlete that this user can chat with 
   */
  public RecipientsForChat getTrainersForAthleteInThisInstitution(JsonPatient p, boolean includeLoggedOnUser, boolean includeAthlete) throws Exception
    {
    RecipientsForChat ret = new RecipientsForChat();
    if (p == null)
      {
      System.err.println("getTrainersForAthleteInThisInstitution: with null patient?");
      return ret;
      }
    ensureLoggedOnToInstitution();
    SrGetXpsTrainers msg = new SrGetXpsTrainers();
    msg.patientId = p.id;
    GeneralServerReply gsr = postMessage(msg);
    
    if (!includeLoggedOnUser && gsr.trainers != null)
      {
      // Drops the trainer whose employment id equals this user's, so the user cannot pick
      // themselves. With trainers of employment 5 and 9 and own employment 9, only 5 remains;
      // trainers without an employment id are kept.
      ArrayList<JsonXpsTrainer> trainers = new ArrayList<>(Math.max(0, gsr.trainers.length - 1));
      for (JsonXpsTrainer next : gsr.trainers)
        if (next.mmEmploymentId == null || !next.mmEmploymentId.equals(_employment.id))
          trainers.add(next);
      ret.trainers = trainers.toArray(new JsonXpsTrainer[trainers.size()]);
      }
    else
      ret.trainers = gsr.trainers == null ? new JsonXpsTrainer[0] : gsr.trainers;
    
    if (gsr.groupsToChatIn != null)
      ret.groups = gsr.groupsToChatIn;
    // The athlete is added only when asked; the null check repeats the guard at the top.
    if (includeAthlete && p != null)
      ret.athletes = new JsonPatient[] { p };
      
    return ret;
    }
  
  public void sendXpsChat(XpsChatReceiver[] recipients, JsonPatient aboutWho, String message, boolean asGroupChat, String[] attachmentIds) throws Exception
    {
    // All input checks happen before the logon check, so bad arguments throw
    // IllegalArgumentException even when logged off.
    if (recipients == null || recipients.length == 0)
      throw new IllegalArgumentException("sendXpsChat to nobody?");
    if (aboutWho == null)
      throw new IllegalArgumentException("sendXpsChat about nobody?");
    if (message == null || message.trim().isEmpty())
      throw new IllegalArgumentException("Message cannot be empty");
    
    ArrayList<JsonXpsTrainer> trainers = new ArrayList<>();
    ArrayList<JsonXpsGroupForTrainerChat> groups = new ArrayList<>();
    ArrayList<JsonPatient> athletes = new ArrayList<>(1);
    
    // Recipients are split by runtime type into the three arrays the message needs; any other type
    // is printed and left out.
    for (XpsChatReceiver next : recipients)
      if (next instanceof JsonXpsTrainer)
        trainers.add((JsonXpsTrainer)next);
      else if (next instanceof JsonXpsGroupForTrainerChat)
        groups.add((JsonXpsGroupForTrainerChat)next);
      else if (next instanceof JsonPatient)
        athletes.add((JsonPatient)next);
      else
        System.err.println("What the hell is this for a recipient: " + next.getClass());
    
    ensureLoggedOnToInstitution();
    SrSaveXpsChat msg = new SrSaveXpsChat();
    msg.recipients = trainers.toArray(new JsonXpsTrainer[trainers.size()]);
    msg.groups = groups.toArray(new JsonXpsGroupForTrainerChat[groups.size()]);
    msg.athleteRecipients = athletes.toArray(new JsonPatient[athletes.size()]);
    msg.patient = aboutWho;
    msg.message = message;
    msg.asGroupChat = asGroupChat;
    // Ids from uploadChatAttachment; the files were streamed earlier, so only the ids travel with
    // the message.
    msg.attachmentIds = attachmentIds;
    postMessage(msg);
    }
  
  
  
  /** Only talks to the server when the resolved state actually changes */
  public JsonProblem setResolved(JsonProblem problem, boolean resolved) throws Exception
    {
    ensureLoggedOnToInstitution();
    // When the state already matches, nothing is sent and the same object is returned.
    if (resolved == problem.isResolved())
      return problem;// already set
    else
      {
      SrSaveProblem msg = new SrSaveProblem();
      // A copy is taken before the change below, because the input object itself becomes the new
      // version; without it old and new would be one object.
      msg.old = JsonUtils.gsonCopy(problem);
      // Resolving stamps the current time and unresolving clears it; the caller's object is
      // changed even if the request then fails.
      problem.resolvedOn = resolved ? new Date() : null;
      msg.nevv = problem;
      GeneralServerReply gsr = postMessage(msg);
      // The updated problem comes back as an illness or an injury; whichever array holds exactly
      // one is used, illnesses checked first.
      if (gsr.illnesses != null && gsr.illnesses.length == 1)
        return gsr.illnesses[0];
      else if (gsr.injuries != null && gsr.injuries.length == 1)
        return gsr.injuries[0];
      else
        {
        System.err.println("Very weird not to receive anything when setting resolved");
        return problem;
        }
      }
    }
  
  public void deleteProblem(JsonProblem p) throws Exception
    {
    // Each delete method sends a deletion request for the given object, with no logon check here;
    // the server decides.
    postMessage(new SrDeletionRequest(p));
    }
  
  public void deleteTreatment(JsonTreatment p) throws Exception
    {
    postMessage(new SrDeletionRequest(p));
    }
  
  public void deleteNotes(JsonNotes p) throws Exception
    {
    postMessage(new SrDeletionRequest(p));
    }
  
  public void deletePainEntry(JsonPain p) throws Exception
    {
    postMessage(new SrDeletionRequest(p));
    }

  public void deleteAttachment(JsonAttachment p) throws Exception
    {
    postMessage(new SrDeletionRequest(p));
    }

  public void deleteTemplate(JsonGenericTemplate t) throws Exception
    {
    // Only administrators may delete. A global template is not deleted but hidden for this
    // institution through the HiddenTemplates preference that prepareArray reads.
    if (!isAdministrator())
      throw new Exception("Only administrators can delete templates");
    else if (t.institution == null)
      {
      // Global templates can't be deleted, only hidden for this institution
      Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.HiddenTemplates, this).put("hidden." + t.id, "true");
      }
    else
      {
      postMessage(new SrDeletionRequest(t));
      // The local object is flagged after the server accepted the deletion, so prepareArray drops
      // it when that object is the one held in the cache.
      t.isDeleted = true;
      }
    }

  public JsonProblem findProblem(long id) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrGetProblem msg = new SrGetProblem();
    msg.id = id;
    GeneralServerReply gsr = postMessage(msg);
    // An injury in the reply wins; otherwise the first illness is returned.
    return gsr.injuries != null && gsr.injuries.length > 0 ? gsr.injuries[0] : gsr.illnesses[0];
    }

  /** Saves an existing problem, that can be either an illness or an injury, with its changes */
  public JsonProblem updateProblem(JsonProblem modifiedObject) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrSaveProblem msg = new SrSaveProblem();
    // Old and new are the same object, so the server gets the modified state in both fields.
    msg.old = modifiedObject;
    msg.nevv = modifiedObject;
    GeneralServerReply gsr = postMessage(msg);
    // The problem type decides which reply array to read; a reply without exactly one entry there
    // throws, and any type other than Illness or Injury throws IllegalArgumentException.
    if (modifiedObject.problemType == MedicalConstants.ProblemType.Illness)
      {
      if (gsr.illnesses != null && gsr.illnesses.length == 1)
        return gsr.illnesses[0];
      else
        throw new RuntimeException("gsr.illnesses " + gsr.illnesses);
      }
    else if (modifiedObject.problemType == MedicalConstants.ProblemType.Injury)
      {
      if (gsr.injuries != null && gsr.injuries.length == 1)
        return gsr.injuries[0];
      else
        throw new RuntimeException("gsr.injuries " + gsr.injuries);
      }
    else
      throw new IllegalArgumentException(String.valueOf(modifiedObject.problemType));
    }
  
  public JsonProblem saveIllness(JsonPatient patient, JsonProblem entryBeingChangedCanBeNull,
                              LocalDate startOfIllness, String description, LocalDate returnToPractice,
                              JsonTemplateForTrainingStatus trainingStatus, JsonTemplateForIllness template, JsonTemplateForIllnessClassification classification,
                              String dashboardComment) throws Exception
    {
    ensureLoggedOnToInstitution();
    
    // The length limit is checked on the client before anything is sent.
    if (dashboardComment != null && dashboardComment.length() > JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH)
      throw new Exception("Dashboard comment length " + dashboardComment.length() + " > " + JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH);
    
    // The code-usage timestamp is recorded when the entry is new or its template changed; editing
    // an entry that keeps template 42 leaves it alone. findIllnessTemplate ranks recently used
    // codes first from these entries.
    if (template.id != null && (entryBeingChangedCanBeNull == null || !Objects.equals(entryBeingChangedCanBeNull.problemTemplate, template.id)))
      Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.IllnessCodeUsage, this).put(String.valueOf(template.id), String.valueOf(System.currentTimeMillis()));
    
    SrSaveProblem msg = new SrSaveProblem();
    msg.old = entryBeingChangedCanBeNull;
    // The new version is built from the arguments alone, so fields not set here are not taken over
    // from the old entry.
    msg.nevv = new JsonProblem();
    msg.nevv.problemType = MedicalConstants.ProblemType.Illness;
    msg.nevv.patient = patient.id;
    msg.nevv.theTime = startOfIllness;
    msg.nevv.problemDescription = description;
    msg.nevv.returnToTraining = returnToPractice;
    msg.nevv.trainingStatus = trainingStatus == null ? null : trainingStatus.id;
    msg.nevv.problemTemplate = template.id;
    msg.nevv.dashboardComment = dashboardComment;
    msg.nevv.illnessClassification = classification == null ? null : classification.id;
    
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.illnesses != null && gsr.illnesses.length == 1)
      return gsr.illnesses[0];
    else
      throw new RuntimeException("gsr.illnesses " + gsr.illnesses);
    }
  
  public JsonProblem saveInjury(JsonPatient patient, JsonProblem entryBeingChangedCanBeNull,
            LocalDate dateOfInjury, String description, LocalDate returnToPractice,
            JsonTemplateForTrainingStatus trainingStatus, JsonTemplateForInjury template, JsonTemplateForInjuryType type, 
            JsonTemplateForInjuryClassification classification, JsonTemplateForActivity activity, JsonTemplateForInjuryMechanism mechanismOrAction,
            JsonSelfReporting.XpsBodyChart bodyChart,
             String dashboardComment) throws Exception
    {
    ensureLoggedOnToInstitution();
    
    if (dashboardComment != null && dashboardComment.length() > JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH)
      throw new Exception("Dashboard comment length " + dashboardComment.length() + " > " + JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH);
    
    // Same code-usage bookkeeping as saveIllness, written to InjuryCodeUsage, which
    // findInjuryTemplate reads.
    if (template.id != null && (entryBeingChangedCanBeNull == null || !Objects.equals(entryBeingChangedCanBeNull.problemTemplate, template.id)))
      Preferences.getInstanceForInstitution(MedicalConstants.PreferencesType.InjuryCodeUsage, this).put(String.valueOf(template.id), String.valueOf(System.currentTimeMillis()));
    
    SrSaveProblem msg = new SrSaveProblem();
    msg.old = entryBeingChangedCanBeNull;
    msg.nevv = new JsonProblem();
    msg.nevv.problemType = MedicalConstants.ProblemType.Injury;
    msg.nevv.patient = patient.id;
    msg.nevv.theTime = dateOfInjury;
    msg.nevv.problemDescription = description;
    msg.nevv.returnToTraining = returnToPractice;
    msg.nevv.trainingStatus = trainingStatus == null ? null : trainingStatus.id;
    msg.nevv.problemTemplate = template.id;
    msg.nevv.dashboardComment = dashboardComment;
    msg.nevv.injuryClassification = classification == null ? null : classification.id;
    msg.nevv.injuryType = type == null ? null : type.id;
    msg.nevv.injuryActivity = activity == null ? null : activity.id;
    msg.nevv.injuryAction = mechanismOrAction == null ? null : mechanismOrAction.id;
    msg.nevv.bodyChart = bodyChart;
    // Adjusted after being set on the message; it is the same object, so the message carries the
    // adjusted chart.
    if (bodyChart != null)
      bodyChart.fixColor();
    
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.injuries != null && gsr.injuries.length == 1)
      return gsr.injuries[0];
    else
      throw new RuntimeException("gsr.injuries " + gsr.injuries);
    }

  public JsonPain savePain(JsonProblem injury, JsonPain entryBeingChangedIsProbablyNull,
                           ZonedDateTime time, double painLevel) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrSavePain msg = new SrSavePain();
    msg.old = entryBeingChangedIsProbablyNull;
    msg.nevv = new JsonPain();
    msg.nevv.theTime = time;
    msg.nevv.painLevel = painLevel;
    msg.nevv.problem = injury.id;
    GeneralServerReply gsr = postMessage(msg);
    // Exactly one pain entry must come back; anything else throws with the array's string form.
    if (gsr.pain != null && gsr.pain.length == 1)
      return gsr.pain[0];
    else
      throw new RuntimeException("gsr.pain " + gsr.pain);
    }
  
  public JsonTreatment saveTreatment(JsonPatient patient, JsonTreatment entryBeingChangedCanBeNull,
            LocalDate dateOfTreatment, JsonProblem linkedProblemCanBeNull, JsonTemplateForTreatmentType template, String description) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrSaveTreatment msg = new SrSaveTreatment();
    msg.old = entryBeingChangedCanBeNull;
    msg.nevv = new JsonTreatment();
    msg.nevv.patient = patient.id;
    msg.nevv.theTime = dateOfTreatment;
    msg.nevv.problem = linkedProblemCanBeNull == null ? null : linkedProblemCanBeNull.id;
    // A treatment type template is required here, since its id is read without a null check.
    msg.nevv.treatmentType = template.id;
    msg.nevv.treatmentDescription = description;
    
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.treatments != null && gsr.treatments.length == 1)
      return gsr.treatments[0];
    else
      throw new RuntimeException("gsr.treatments " + gsr.treatments);
    }
  
  public JsonNotes addNoteToPatient(JsonPatient p, String note) throws Exception
    {
    return addNote(p, null, note);
    }
  
  public JsonNotes addNoteToProblem(JsonProblem problem, String note) throws Exception
    {
    return addNote(null, problem, note);
    }
  
  public JsonNotes changeNote(JsonNotes n, String text) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrSaveNote msg = new SrSaveNote();
    // The caller's note object itself is sent, and its text is changed before the request, even if
    // the request fails.
    msg.notes = n;
    msg.notes.theText = text;
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.notes != null && gsr.notes.length == 1)
      return gsr.notes[0];
    else
      throw new RuntimeException("gsr.notes " + gsr.notes);
    }
  
  private JsonNotes addNote(JsonPatient patient, JsonProblem problem, String note) throws Exception
    {
    ensureLoggedOnToInstitution();
    SrSaveNote msg = new SrSaveNote();
    msg.notes = new JsonNotes();
    // Exactly one of patient and problem is set by the two public callers, so a note belongs
    // either to a patient or to a problem.
    msg.notes.patient = patient == null ? null : patient.id;
    msg.notes.problem = problem == null ? null : problem.id;
    msg.notes.theText = note;
    GeneralServerReply gsr = postMessage(msg);
    if (gsr.notes != null && gsr.notes.length == 1)
      return gsr.notes[0];
    else
      throw new RuntimeException("gsr.notes " + gsr.notes);
    }
  
  /** Saves this reference data for this institution only */
  public JsonGenericTemplate saveTemplateForMyInstitution(JsonGenericTemplate t) throws Exception
    {
    ensureLoggedOnToInstitution();
    // Institution templates are the only kind a client may save; the selected institution's id is
    // stamped on the template.
    return saveTemplate(t, _selectedInstitution.id);
    }
  
  private JsonGenericTemplate saveTemplate(JsonGenericTemplate t, Long institution) throws Exception
    {
    // The institution is written onto the caller's object before any check, so it stays set even
    // when a check below throws.
    t.institution = institution;
    if (t.getClass() == JsonGenericTemplate.class)
      throw new RuntimeException("Has to be a sub class of JsonGenericTemplate");
    // Only administrators may save, and a template without institution, meaning a global one, is
    // refused.
    if (!isAdministrator())
      throw new RuntimeException("Not an administrator");
    else if (t.institution == null)
      throw new RuntimeException("Regular users cannot add/change reference data");
    SrSaveTemplate msg = new SrSaveTemplate();
    msg.className = t.getClass().getName();
    msg.id = t.id;
    msg.className = t.getClass().getName();
    msg.institution = institution;
    msg.name = t.name;
    // The whole template travels as JSON, along with its class name so the server knows which kind
    // to store.
    msg.json = JsonUtils.GSON.toJson(t);
    GeneralServerReply reply = postMessage(msg);
    
    // The cached array of that class is dropped so the next getter request brings the saved
    // template along.
    _templateArrayCacheByComponentType.remove(t.getClass());
    return reply.giveMeAnyObjectOfClass(t.getClass());
    }

  /**
   * Creates one injury dated 30 days back and then 30 pain entries, one for each day from -30 to
   * -1; Math.random() * 11 cast to int gives a level from 0 to 10.
   */
  private void createPain() throws Exception
    {
    for (JsonInstitution next : getAvailableInstitutions())
      if (next.name.startsWith("KA"))
        selectInstitution(next);

    JsonPatient arnaldur = findPatient(-8964797909015618056l);
    JsonProblem injury = saveInjury(arnaldur, null, LocalDate.now().minusDays(30), "something bad", LocalDate.now().plusDays(30), findTemplateForTrainingStatus(-5897606963644484540l), findTemplateForInjury(-6635709550183852984l), findTemplateForInjuryType(7642068354345887658l), findTemplateForInjuryClassification(598348019477279393l), findTemplateForActivity(8070347722466013156l), findTemplateForInjuryMechanism(3246349907855062820l), null, null);

    for (int i = -30; i < 0; i++)
      savePain(injury, null, ZonedDateTime.now().plusDays(i), (int)(Math.random() * 11));
    }

  /**
   * Prints a patient's pain entries from getPatientDetails and a problem's entries from getPain,
   * so both paths can be compared.
   */
  private void testGetPain() throws Exception
    {
    for (JsonInstitution next : getAvailableInstitutions())
      if (next.name.startsWith("KA"))
        selectInstitution(next);

    JsonPatient tommi = findPatient(6682782349220467893l); // injury with one single pain
    PatientPackage patientDetails = getPatientDetails(tommi.id, new Date(0), new Date(), false, false, false, false, true);
    if (patientDetails.pain == null)
      System.out.println("null");
    else
      System.out.println(Arrays.toString(patientDetails.pain));

    JsonProblem oneOfTorfisInjuries = findProblem(-9052821612305289900l); // injury with many pains
    System.out.println(Arrays.toString(getPain(oneOfTorfisInjuries)));
    }

  /**
   * Prints each template list's length with and without deleted or hidden entries, showing how
   * many prepareArray filters out.
   */
  private void testDeletedAndUndeleted() throws Exception
    {
    for (JsonInstitution next : getAvailableInstitutions())
      if (next.name.startsWith("KA"))
        selectInstitution(next);


    System.out.println(getInjuryTemplates(true).length);
    System.out.println(getInjuryTemplates(false).length);

    System.out.println(getIllnessTemplates(true).length);
    System.out.println(getIllnessTemplates(false).length);

    System.out.println(getIllnessClassifications(true).length);
    System.out.println(getIllnessClassifications(false).length);

    System.out.println(getInjuryClassifications(true).length);
    System.out.println(getInjuryClassifications(false).length);

    System.out.println(getInjuryMechanisms(true).length);
    System.out.println(getInjuryMechanisms(false).length);

    System.out.println(getInjuryTypes(true).length);
    System.out.println(getInjuryTypes(false).length);

    System.out.println(getActivityTemplates(true).length);
    System.out.println(getActivityTemplates(false).length);
    }

  /**
   * Builds logon state by setting the shared token, MFA status, user, employment and institution
   * fields directly instead of calling authenticate, then selects the institution and fetches one
   * patient's details.
   */
  public static void testSchalke() throws Exception
    {
    ServerSession ss = new ServerSession(ServerDestination.RealServer);
    // Dirty hack to bypass username and password
    ConnToServer.getInstance(ServerDestination.RealServer)._accessToken = "ACCESS_TOKEN_PLACEHOLDER";
    ss._institutions = new JsonInstitution[1];
    ss._institutions[0] = new JsonInstitution();
    ss._institutions[0].id = -4253313499613035903l;
    ss._realUser = new JsonRealUser();
    ss._realUser.id = -1623141346006934089l;
    ConnToServer.getInstance(ServerDestination.RealServer)._mfaStatus = MfaStatus.NotUsed;
    ss._employment = new JsonEmployment();
    ss._employment.id = 2630172153606101814l;

    ss.selectInstitution(ss._institutions[0]);

    // The end time is twice the current epoch, far beyond 10 seconds from now, so
    // PatientDetailsQuery keeps it unchanged as an open upper bound.
    ss.getPatientDetails(-6455256223451071462l, new Date(0), new Date(System.currentTimeMillis()*2), true, true, true, true, true);
    }
  
  /**
   * Sets up logon state in the same direct way, then lists every group with its patients.
   */
  public static void testSilkeborg() throws Exception
    {
    ServerSession ss = new ServerSession(ServerDestination.RealServer);
    // Dirty hack to bypass username and password
    ConnToServer.getInstance(ServerDestination.RealServer)._accessToken = "ACCESS_TOKEN_PLACEHOLDER";
    ss._institutions = new JsonInstitution[1];
    ss._institutions[0] = new JsonInstitution();
    ss._institutions[0].id = -3741922852300882271L;
    ss._realUser = new JsonRealUser();
    ss._realUser.id = -2430115863464576079l;
    ConnToServer.getInstance(ServerDestination.RealServer)._mfaStatus = MfaStatus.NotUsed;
    ss._employment = new JsonEmployment();
    ss._employment.id = 1311806988836306192L;

    ss.selectInstitution(ss._institutions[0]);

    JsonGroup[] groups = ss.getGroups();
    for (JsonGroup g : groups)
      {
      System.out.println("group = " + g.toString() + ":");
      for (JsonPatient next : ss.getPatients(g))
        {
        System.out.print(next.toString());
        }
      System.out.println("");
      }
    }


  
  
  public static void main(String[] args) throws Exception
    {
    // Runs the group-listing routine above.
    testSilkeborg();
    }
  }
