package t3.utils.mongo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import t3.utils.CompletionEntry;

/*
 * Completion data for the shell: the hashtag time-range entries and the tree of
 * shell methods per object type.
 */
public class MongoShellHelp {
    public static final ImmutableList<CompletionEntry> hashtagEntries = ImmutableList.of(
            new CompletionEntry("#nexthour", "hashtag", buildDescription("Within the next hour.")),
            new CompletionEntry("#lasthour", "hashtag", buildDescription("Within the last hour.")),
            new CompletionEntry("#nextminute", "hashtag", buildDescription("Within the next minute.")),
            new CompletionEntry("#lastminute", "hashtag", buildDescription("Within the last minute.")),

            new CompletionEntry("#uptonow", "hashtag", buildDescription("Any time before now (in the past).")),
            new CompletionEntry("#fromnow", "hashtag", buildDescription("Any time from now (in the future).")),

            new CompletionEntry("#aftertoday", "hashtag", buildDescription("Any time after today.")),
            new CompletionEntry("#beforetoday", "hashtag", buildDescription("Any time before today.")),

            new CompletionEntry("#today", "hashtag", buildDescription("Any time today.")),
            new CompletionEntry("#tomorrow", "hashtag", buildDescription("Any time tomorrow.")),
            new CompletionEntry("#yesterday", "hashtag", buildDescription("Any time yesterday.")),

            new CompletionEntry("#lastweek", "hashtag", buildDescription("The last seven days.")),
            new CompletionEntry("#lastcalweek", "hashtag", buildDescription("The calendar week before the current calendar week.")),
            new CompletionEntry("#nextweek", "hashtag", buildDescription("The next week (the rest of today plus the next 7 calendar days).")),
            new CompletionEntry("#nextcalweek", "hashtag", buildDescription("The next calendar week following the current calendar week.")),
            new CompletionEntry("#thisweek", "hashtag", buildDescription("The current calendar week (Monday to Sunday).")),
            new CompletionEntry("#thiscalweek", "hashtag", buildDescription("The current calendar week (Monday to Sunday).")),

            new CompletionEntry("#lastmonth", "hashtag", buildDescription("The last month leading up to and including the start of today until now.")),
            new CompletionEntry("#lastcalmonth", "hashtag", buildDescription("The last calendar month before the current month.")),
            new CompletionEntry("#nextmonth", "hashtag", buildDescription("The next month from today including the rest of today.")),
            new CompletionEntry("#nextcalmonth", "hashtag", buildDescription("The next calendar month following the current month.")),
            new CompletionEntry("#thismonth", "hashtag", buildDescription("The current calendar month.")),
            new CompletionEntry("#thiscalmonth", "hashtag", buildDescription("The current calendar month.")),

            new CompletionEntry("#lastyear", "hashtag", buildDescription("The last year up to and including the start of today until now.")),
            new CompletionEntry("#lastcalyear", "hashtag", buildDescription("The last calendar year before this year.")),
            new CompletionEntry("#nextyear", "hashtag", buildDescription("The next year from now including the rest of today.")),
            new CompletionEntry("#nextcalyear", "hashtag", buildDescription("The next calendar year after this year.")),
            new CompletionEntry("#thisyear", "hashtag", buildDescription("The current calendar year.")),
            new CompletionEntry("#thiscalyear", "hashtag", buildDescription("The current calendar year."))
            );

    // Object type -> method name -> types of the value the method returns.
    public static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> shellMethodTree = ImmutableMap.<String, ImmutableMap<String, ImmutableSet<String>>>builder()
            .put("collection", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("find", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("aggregate",  ImmutableSet.of("command-cursor", "prettyable"))
                    .put("explain", ImmutableSet.of("collection_explain"))
                    .put("getPlanCache", ImmutableSet.of("planCache"))
                    .put("initializeOrderedBulkOp", ImmutableSet.of("bulk"))
                    .put("initializeUnorderedBulkOp", ImmutableSet.of("bulk"))
                    .build())
            .put("query-cursor", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("_addSpecial", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("addOption", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("batchSize", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("collation", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("hint", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("limit", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("max", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("maxScan", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("maxTimeMS", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("min", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("noCursorTimeout", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("readConcern", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("readPref", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("returnKey", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("showDiskLoc", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("showRecordId", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("skip", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("snapshot", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("sort", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("pretty", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("tailable", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("allowPartialResults", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("allowDiskUse", ImmutableSet.of("query-cursor", "prettyable"))
                    .build())
            .put("bulk", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("find", ImmutableSet.of("bulk_find"))
                    .build())
            .put("bulk_find", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("upsert", ImmutableSet.of("bulk_find_upsert"))
                    .build())
            .put("database", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("getMongo", ImmutableSet.of("connection"))
                    .put("getSiblingDB", ImmutableSet.of("database"))
                    .put("getSisterDB", ImmutableSet.of("database"))
                    .put("getCollection", ImmutableSet.of("collection"))
                    .build())
            .put("connection", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("getDB", ImmutableSet.of("database"))
                    .build())
            .build();
}
