/*
 * Works with MongoDB on behalf of the profiler UI: it reads and changes a database's profiling
 * level through the profile command, derives permission flags from the user's roles, and starts
 * background paging of profiler query results. Command failures become ProfilerException carrying
 * a ProfilerMessage: unsupported, no permission, or a generic failure. After a successful change,
 * setProfilingLevel reads the status again, so both status methods return a status parsed by
 * ProfilingStatusParser. The paging methods wrap a task in a QueryExecution, submit it to the
 * shared background executor and link the future, task, execution and view so the view can track
 * the run.
 */
package t3.eldanex.gui.profiler;

import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessage;
import t3.eldanex.gui.profiler.model.ProfilingStatus;
import t3.eldanex.gui.profiler.support.ProfilerPermissions;
import t3.eldanex.gui.profiler.support.ProfilingStatusParser;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.data.paging.InitialPageTask;
import t3.utils.data.paging.NextPageTask;
import t3.utils.data.paging.PageCallback;
import t3.utils.docsview.ExecutionMonitor;
import t3.utils.docsview.QueryExecution;
import t3.utils.docsview.ResultsView;
import t3.utils.registry.query.QueryBase;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.PrivilegeAction;
import t3.utils.aw.roles.Role;
import t3.utils.tasks.BackgroundTasks;
import t3.utils.tasks.FutureBinder;

public class ProfilerService {
    /**
     * Throws IllegalArgumentException for a null connection or a blank name, and ProfilerException
     * when the status cannot be read.
     */
    public ProfilingStatus getProfilingStatus(ConnectionEnvironment connection, String databaseName) {
        if (null == connection) {
            throw new IllegalArgumentException("Connection cannot be null or blank");
        } else if (StringUtils.isBlank(databaseName)) {
            throw new IllegalArgumentException("Database name cannot be null or blank");
        } else {
            MongoDatabase database = connection.getDatabase(databaseName);

            try {
                // A level of -1 only reads the current profiling settings
                Document result = database.runCommand((Bson) BasicDBObjectBuilder.start().add("profile", -1).get());
                if (result != null) {
                    return ProfilingStatusParser.parse(result);
                }
            } catch (MongoCommandException e) {
                // Error mapping is ordered: code 8000 with a CMD_NOT_ALLOWED message, code 115
                // named CommandNotSupported, or code 303 whose message mentions Profile or slow
                // query logger all give UNSUPPORTED; after that, code 13 or any remaining 8000
                // gives NO_PERMISSION. For example, 8000 with "CMD_NOT_ALLOWED: profile" is
                // UNSUPPORTED, while 8000 with any other message is NO_PERMISSION.
                if (e.getErrorCode() == 8000 && (e.getErrorMessage().contains("CMD_NOT_ALLOWED") || e.getErrorMessage().contains("CMD_NOT_ALLOWED: profile"))) {
                    throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                } else {
                    if (e.getErrorCode() == 115 && e.getErrorCodeName().contains("CommandNotSupported")) {
                        throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                    } else {
                        if (e.getErrorCode() == 303 && (e.getMessage().contains("Profile") || e.getMessage().contains("slow query logger"))) {
                            throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                        }

                        if (e.getErrorCode() == 13 || e.getErrorCode() == 8000) {
                            throw new ProfilerException(ProfilerMessage.NO_PERMISSION);
                        }
                    }
                }
            }

            // Reached on a null reply or an unmatched command error; exception types other than
            // MongoCommandException are not caught here and propagate unchanged.
            throw new ProfilerException(ProfilerMessage.UNABLE_TO_GET_PROFILING_STATUS);
        }
    }

    public ProfilingStatus setProfilingLevel(ConnectionEnvironment connection, String databaseName, Document filter, boolean enabled) throws ProfilerException {
        if (null == connection) {
            throw new IllegalArgumentException("Connection cannot be null or blank");
        } else if (StringUtils.isBlank(databaseName)) {
            throw new IllegalArgumentException("Database name cannot be null or blank");
        } else {
            MongoDatabase database = connection.getDatabase(databaseName);

            try {
                // Level 1 enables profiling and level 0 disables it; the filter is sent in both
                // cases.
                Document result = database.runCommand((Bson) BasicDBObjectBuilder.start().add("profile", enabled ? 1 : 0).add("filter", filter).get());
                if (result != null) {
                    // The reply to the set command is not parsed; the returned status comes from a
                    // fresh read through getProfilingStatus, so that read's errors surface exactly
                    // as they would from that method.
                    return this.getProfilingStatus(connection, databaseName);
                }
            } catch (MongoCommandException e) {
                if (e.getErrorCode() == 8000 && (e.getErrorMessage().contains("CMD_NOT_ALLOWED") || e.getErrorMessage().contains("CMD_NOT_ALLOWED: profile"))) {
                    throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                }

                if (e.getErrorCode() == 115 && e.getErrorCodeName().contains("CommandNotSupported")) {
                    throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                }

                if (e.getErrorCode() == 303 && (e.getMessage().contains("Profile") || e.getMessage().contains("slow query logger"))) {
                    throw new ProfilerException(ProfilerMessage.UNSUPPORTED);
                }

                if (e.getErrorCode() == 13 || e.getErrorCode() == 8000) {
                    throw new ProfilerException(ProfilerMessage.NO_PERMISSION);
                }
            } catch (ProfilerException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }

            throw new ProfilerException(ProfilerMessage.UNABLE_TO_SET_PROFILING_STATUS);
        }
    }

    /**
     * Builds a bit set by OR-ing ProfilerPermissions flags earned from the privileges of all the
     * user's roles; with no user info the result includes full access. For example, a role
     * granting find on this database's system.profile yields CAN_READ_PROFILE, and one granting
     * enableProfiler on a resource with an empty database name yields CAN_ENABLE_PROFILER.
     */
    public byte computeRequiredPermissions(ConnectionEnvironment connection, String databaseName) {
        byte permissions = 0;
        ArrayList privileges = new ArrayList();
        if (null != connection.getUserInfo()) {
            Iterator roleIterator = connection.getUserInfo().getRoles().iterator();

            while (roleIterator.hasNext()) {
                Role role = (Role) roleIterator.next();
                privileges.addAll(role.getPrivileges());
            }
        } else {
            // Without user information full access is assumed
            permissions = (byte) (permissions | ProfilerPermissions.FULL_ACCESS);
        }

        Iterator privilegeIterator = privileges.iterator();

        while (privilegeIterator.hasNext()) {
            Privilege privilege = (Privilege) privilegeIterator.next();
            String resourceDatabase = privilege.getResource().getDatabase();
            String resourceCollection = privilege.getResource().getCollection();
            boolean isProfileCollection = "system.profile".equals(resourceCollection);
            // An empty database name in a resource matches every database
            boolean matchesDatabase = true;
            // For example, with target "shop", a resource database of "shop" or "" keeps the
            // match, while "admin" clears it.
            if (!databaseName.equals(resourceDatabase) && !"".equals(resourceDatabase)) {
                matchesDatabase = false;
            }

            if (privilege.getAttributes().contains(new PrivilegeAction("find")) && isProfileCollection && matchesDatabase) {
                permissions = (byte) (permissions | ProfilerPermissions.CAN_READ_PROFILE);
            }

            if (privilege.getAttributes().contains(new PrivilegeAction("enableProfiler")) && matchesDatabase) {
                permissions = (byte) (permissions | ProfilerPermissions.CAN_ENABLE_PROFILER);
            }

            // anyAction grants full access only on this database's system.profile or on a resource
            // whose collection name is empty.
            if (matchesDatabase && (isProfileCollection || "".equals(privilege.getResource().getCollection())) && privilege.getAttributes().contains(new PrivilegeAction("anyAction"))) {
                permissions = (byte) (permissions | ProfilerPermissions.FULL_ACCESS);
            }
        }

        // NO_ACCESS is set only when no privilege earned any flag, so it is never combined with
        // other flags here.
        if (permissions == 0) {
            permissions = (byte) (permissions | ProfilerPermissions.NO_ACCESS);
        }

        return permissions;
    }

    public StyledString describeStatus(ProfilingStatus status) {
        // An enabled status returns null, meaning there is no message; a null or disabled status
        // gets the styled OFF message.
        return null != status && status.isEnabled() ? null : ProfilerMessage.OFF.getStyledFullMessage();
    }

    public void loadPagesAsync(ConnectionEnvironment connection, QueryBase query, int maxPages, int pageSize, ResultsView view) {
        // A zero or negative maxPages becomes 1, so at least one page is always requested; the
        // first page starts at offset 0.
        maxPages = Math.max(maxPages, 1);
        long size = (long) pageSize;
        QueryExecution execution = new QueryExecution(query);
        PageCallback callback = this.createCallback(view, execution);
        InitialPageTask task = new InitialPageTask(connection, query, 0, maxPages, (int) size, callback);
        // The view is given the execution before the task is submitted, so it holds the execution
        // before the background task can start.
        view.setExecution(execution);
        Future future = BackgroundTasks.executor.submit(task);
        FutureBinder.bind(execution, future, task);
        ExecutionMonitor.attach(view, task, future, execution);
    }

    /**
     * Returns null without starting anything when query is null; otherwise returns the execution
     * for the new task. Unlike loadPagesAsync, it neither clamps maxPages nor hands the execution
     * to the view; the caller receives it instead.
     */
    public QueryExecution fetchNextPage(ConnectionEnvironment connection, QueryBase query, int start, int maxPages, int pageSize, ResultsView view) {
        if (query == null) {
            return null;
        } else {
            Logger.debug(String.format("retrieving next page (%d , %d)", start, pageSize));
            QueryExecution execution = new QueryExecution(query);
            PageCallback callback = this.createCallback(view, execution);
            NextPageTask task = new NextPageTask(connection, query, start, maxPages, pageSize, callback);
            Future future = BackgroundTasks.executor.submit(task);
            FutureBinder.bind(execution, future, task);
            ExecutionMonitor.attach(view, task, future, execution);
            return execution;
        }
    }

    /**
     * The shell command of a profiled operation: a find for a query, else the command as run.
     */
    public String generateCommand(Document entry) {
        Document command = entry.get("command", Document.class);
        if (command == null) {
            // An entry with no command document yields the empty string rather than null.
            return "";
        }
        // Only a query op whose command has a string find value becomes a find call; everything
        // else falls back to runCommand.
        if ("query".equals(entry.getString("op")) && command.get("find") instanceof String) {
            StringBuilder text = new StringBuilder("db.getCollection(\"").append(command.getString("find")).append("\").find(")
                    .append(command.get("filter", new Document()).toJson()).append(")");
            if (command.get("sort") instanceof Document) {
                text.append(".sort(").append(command.get("sort", Document.class).toJson()).append(")");
            }
            // Sort is added only when it is a document, and skip and limit only when they are
            // positive numbers. For example, command {find:"users", filter:{a:1}, skip:0, limit:5}
            // yields db.getCollection("users").find({"a": 1}).limit(5); a missing filter prints
            // find({}).
            if (command.get("skip") instanceof Number && ((Number) command.get("skip")).intValue() > 0) {
                text.append(".skip(").append(command.get("skip")).append(")");
            }
            if (command.get("limit") instanceof Number && ((Number) command.get("limit")).intValue() > 0) {
                text.append(".limit(").append(command.get("limit")).append(")");
            }
            return text.toString();
        }
        return "db.runCommand(" + command.toJson() + ")";
    }

    /**
     * Each execution gets its own ProfilerPageCallback bound to this service, the view and that
     * execution.
     */
    private PageCallback createCallback(ResultsView view, QueryExecution execution) {
        return new ProfilerPageCallback(this, view, execution);
    }
}
