package stubserver;

import com.bramelia.comps.data.json.JsonEmployment;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;
import com.bramelia.comps.data.servermsg.SrGetXpsTrainers;
import com.bramelia.comps.data.servermsg.SrSaveXpsChat;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the back-end server, which can't be had here: notifying staff. The staff (XPS
 * trainers) and chat groups of an athlete are those of his teams in the caller's institution. A
 * chat message is checked and stored; the real server would deliver it through the XPS
 * platform, the stand-in only prints what it would deliver.
 */
public class ChatHandlers {

    public static void register(Handlers h) {
        h.on(SrGetXpsTrainers.class, ChatHandlers::getTrainers);
        h.on(SrSaveXpsChat.class, ChatHandlers::saveChat);
    }

    static void getTrainers(SrGetXpsTrainers req, Call c) {
        JsonPatient p = c.patient(req.patientId);
        c.reply.trainers = trainersOf(c, p).toArray(JsonXpsTrainer[]::new);
        c.reply.groupsToChatIn = chatGroupsOf(c, p).toArray(JsonXpsGroupForTrainerChat[]::new);
    }

    /** The ids of the institution's groups (teams) the athlete is in. */
    private static Set<Long> teamsOf(Call c, JsonPatient p) {
        return c.store.groups.all().filter(g -> Objects.equals(g.institution, c.institution()) && g.group.patients != null
                && List.of(g.group.patients).contains(p.id)).map(g -> g.group.id).collect(Collectors.toSet());
    }

    /** Trainers of the athlete's teams; those employed here (mmId) only while that employment is live. */
    static List<JsonXpsTrainer> trainersOf(Call c, JsonPatient p) {
        Set<Long> teams = teamsOf(c, p);
        return c.store.trainers.stream()
                .filter(t -> Objects.equals(t.institution, c.institution()) && t.groups != null && Stream.of(t.groups).anyMatch(teams::contains))
                .filter(t -> t.trainer.mmEmploymentId == null || isLive(c.store.employments.get(t.trainer.mmEmploymentId)))
                .map(t -> t.trainer).collect(Collectors.toList());
    }

    private static boolean isLive(JsonEmployment e) {
        return e != null && !e.isDeleted;
    }

    static List<JsonXpsGroupForTrainerChat> chatGroupsOf(Call c, JsonPatient p) {
        Set<Long> teams = teamsOf(c, p);
        return c.store.chatGroups.stream()
                .filter(g -> Objects.equals(g.institution, c.institution()) && g.groups != null && Stream.of(g.groups).anyMatch(teams::contains))
                .map(g -> g.chat).collect(Collectors.toList());
    }

    /**
     * Checks that the message has text and at least one recipient, that every recipient may be
     * told about this athlete (his trainers and chat groups, the athlete himself) and that every
     * attachment was uploaded by the caller; then stores it.
     */
    static void saveChat(SrSaveXpsChat req, Call c) {
        if (req.patient == null)
            throw Fail.api("Which athlete is the message about?");
        JsonPatient p = c.patient(req.patient.id);
        if (req.message == null || req.message.isBlank())
            throw Fail.user("The message is empty");
        JsonXpsTrainer[] trainers = req.recipients == null ? new JsonXpsTrainer[0] : req.recipients;
        JsonPatient[] athletes = req.athleteRecipients == null ? new JsonPatient[0] : req.athleteRecipients;
        JsonXpsGroupForTrainerChat[] groups = req.groups == null ? new JsonXpsGroupForTrainerChat[0] : req.groups;
        if (trainers.length + athletes.length + groups.length == 0)
            throw Fail.user("Choose at least one recipient");
        Set<Long> knownTrainers = trainersOf(c, p).stream().map(t -> t.xpsId).collect(Collectors.toSet());
        for (JsonXpsTrainer t : trainers)
            if (!knownTrainers.contains(t.xpsId))
                throw Fail.user(t + " is not among " + p + "'s staff");
        Set<Long> knownGroups = chatGroupsOf(c, p).stream().map(g -> g.id).collect(Collectors.toSet());
        for (JsonXpsGroupForTrainerChat g : groups)
            if (!knownGroups.contains(g.id))
                throw Fail.user(g + " is not a chat group of " + p + "'s teams");
        for (JsonPatient a : athletes)
            if (!Objects.equals(a.id, p.id))
                throw Fail.user("Only " + p + " can be told about " + p);
        String[] attachmentIds = req.attachmentIds == null ? new String[0] : req.attachmentIds;
        for (String id : attachmentIds)
            if (!c.store.chatAttachmentBytes.containsKey(AttachmentHandlers.chatKey(c, id)))
                throw Fail.user("An attachment has not been uploaded");
        req.attachmentIds = attachmentIds;
        c.store.chats.add(req);
        System.out.println("XPS chat (stand-in, not delivered) from " + c.user().realUser + " about " + p + " to "
                + Stream.of(Stream.of(trainers), Stream.of(athletes), Stream.of(groups)).flatMap(s -> s).map(String::valueOf)
                        .collect(Collectors.joining(", "))
                + (req.asGroupChat ? " as one group chat" : "") + ", " + attachmentIds.length + " attachment(s): " + req.message);
    }
}
