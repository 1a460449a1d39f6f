package com.garririx.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.garririx.client.data.UserData;
import com.garririx.client.utils.SpaceTokenizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class MultisourceUsernameCompletionAdapter extends ArrayAdapter<String>{

    private static String TAG = MultisourceUsernameCompletionAdapter.class.getSimpleName();

    String mediaOwner_HP = null;                // Media Owner																					(Has Priority)
    Collection<String> threadUsernameList_MP = null;    // Participants in a chat or photo thread              		(Has Medium Priority)
    Collection<String> followedUserList = null;             // Followed users list														(Has Low Priority)

    /**
     * Computed once at construction, so UserData.getMe() must already be set when the adapter is
     * created.
     */
    String me = "@" + UserData.getMe().username;

    public MultisourceUsernameCompletionAdapter(Context context) {
        super(context,android.R.layout.simple_dropdown_item_1line);
        regenerateWorkingList();
    }

    public MultisourceUsernameCompletionAdapter(Context context, String mediaOwner) {
        super(context,android.R.layout.simple_dropdown_item_1line);
        setMediaOwner(mediaOwner);
    }

    /**
     * The owner is set without regenerating and the thread list then regenerates, so the list is
     * built only once.
     */
    public MultisourceUsernameCompletionAdapter(Context context, String mediaOwner, List<String> threadUsernameList) {
        super(context,android.R.layout.simple_dropdown_item_1line);
        setMediaOwner(mediaOwner, false);
        setThreadUsernameList(threadUsernameList, true);
    }

    /*
     * Attaches the adapter to the text view and sets a space tokenizer on it.
     * @param mactv MultiAutoCompleteTextView
     */
    public static void connect(MultisourceUsernameCompletionAdapter multisourceUsernameCompletionAdapter,  MultiAutoCompleteTextView mactv) {
        // SpaceTokenizer makes each space-separated word complete on its own, so several mentions
        // can go in one field.
        mactv.setAdapter(multisourceUsernameCompletionAdapter);
        mactv.setTokenizer(new SpaceTokenizer());
    }

    /**
     * Sets the media owner and the thread participants, then regenerates the suggestion list.
     *
     * @param newMediaOwnerUsername Owner of the comment or photo (Usernames without '@' prefix)
     * @param threadUsernameList Users in a chat or photo (Usernames without '@' prefix)
     */
    public void setMediaOwnerAndThreadParticipants(String newMediaOwnerUsername , List<String> threadUsernameList) {
        // Only the second setter regenerates, so both sources are in place before the one rebuild.
        setMediaOwner(newMediaOwnerUsername, false);
        setThreadUsernameList(threadUsernameList);
    }

    /**
     * Sets new media owner username (without '@' prefix) and regenerates the suggestion list.
     * The resulting order is: media owner, thread participants, then followed users.
     * @param newMediaOwnerUsername
     */
    public void setMediaOwner(String newMediaOwnerUsername) {
        setMediaOwner(newMediaOwnerUsername, true );
    }

    private void setMediaOwner(String newMediaOwnerUsername, boolean regenerate) {
        if (newMediaOwnerUsername != null ) { // new owner is being set
            mediaOwner_HP = "@" + newMediaOwnerUsername;
        } else { // owner being unset
            mediaOwner_HP = null;
        }

        if (regenerate) regenerateWorkingList();
    }

    /**
     * Sets a new list of users. Usernames without '@' prefix
     * @param newlyActiveUsers
     */
    public void setThreadUsernameList(List<String> newlyActiveUsers) {
        setThreadUsernameList(newlyActiveUsers, true);
    }

    private void setThreadUsernameList(List<String> newlyActiveUsers, boolean regenerate) {
        threadUsernameList_MP = attafyStringArray(newlyActiveUsers);
        if (regenerate) regenerateWorkingList();
    }

    // Prefixes every name with '@'; returns null for a null or empty list
    private Collection<String> attafyStringArray(List<? extends String> attafyMe) {
        Collection<String> attafiedList = null;
        // A null or empty input both give null, so callers treat "no names" as a null check only.
        if (attafyMe != null && attafyMe.size() != 0) {
            // Prefixes are written into a new array, so the caller's list is left unchanged.
            String[] attafiedNames =  attafyMe.toArray(new String[attafyMe.size()]);
            for (int i = 0; i < attafiedNames.length; i++) {
                attafiedNames[i] = "@" + attafiedNames[i];
            }
            attafiedList = Arrays.asList(attafiedNames);
        }
        return attafiedList;
    }


    public void regenerateWorkingList() {

        // LinkedHashSet keeps insertion order and ignores later duplicates. Example: owner "bob",
        // thread ["amy","bob"], followed ["bob","cy"] gives "@bob", "@amy", "@cy".
        Collection<String> workingList = new LinkedHashSet<String>();

        // Empties the adapter's previous suggestions before the new set is added.
        clear();

        // Has highest priority
        if (mediaOwner_HP != null)                  workingList.add(mediaOwner_HP);

        if (threadUsernameList_MP != null)          workingList.addAll(threadUsernameList_MP); // Has medium priority

        // Has lowest priority
        followedUserList = attafyStringArray(UserData.getMe().getFollowedUsers());
        if (followedUserList != null)               workingList.addAll(followedUserList);

        // Remove ourself
        workingList.remove(me);

        addAll(workingList);
    }

}
