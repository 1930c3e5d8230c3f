package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.config.ConfigEarly;
import com.velbetec.acilia.services.model.early.DeleteTagResponse;
import com.velbetec.acilia.services.model.early.Response;
import com.velbetec.acilia.services.model.early.TagsAndMentionsResponse;
import com.velbetec.acilia.services.model.early.TimeEntriesResponse;

import java.util.Date;

/**
 * Calls to the EARLY time-tracking API. A failed call gives a response whose error holds the
 * reason, instead of throwing.
 */
public interface EarlyService {

    /**
     * Sign in with the API key and secret. A failed sign-in makes every later call fail with its
     * reason.
     *
     * @param configEarly the API key and secret
     */
    void connect(ConfigEarly configEarly);

    TagsAndMentionsResponse tagsAndMentions();

    DeleteTagResponse tagDelete(Long tagId);

    /**
     * The time entries that stopped after the first date and started before the second.
     */
    TimeEntriesResponse timeEntries(Date stoppedAfter, Date startedBefore);

    Response timeEntryDelete(String timeEntryId);

}
