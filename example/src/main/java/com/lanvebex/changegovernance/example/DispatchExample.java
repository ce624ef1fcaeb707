/*
 * Command-line walk-through of a dispatch. It loads a data file into a Database, opens a Context
 * as the given user and builds the proposal for a change object with the named method and any
 * extra ids. It prints each dispatch key with its containers, then orchestrates and prints, for
 * each resource, the name of the container it went to.
 */
package com.lanvebex.changegovernance.example;

import com.lanvebex.changegovernance.dispatcher.IXDispatchContainer;
import com.lanvebex.changegovernance.dispatcher.IXDispatchProposal;
import com.lanvebex.changegovernance.dispatcher.XDispatchMethodKind;
import com.lanvebex.changegovernance.factory.XChangeGovernanceFactory;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Database;

/**
 * Opens a data file as a user, builds the dispatch proposal of a change object, prints it,
 * orchestrates it and prints where each resource went.
 */
public class DispatchExample {

    public static void main(String[] args) throws Exception {
        // Data file, user, change object id and method are required, so the program exits with
        // status 2 when any is missing.
        if (args.length < 4) {
            System.err.println("usage: DispatchExample <data file> <user> <change object id> <" + Arrays.toString(XDispatchMethodKind.values()) + "> [object id...]");
            System.exit(2);
        }
        Context context;
        // The reader is closed once the Database is loaded; the Context does not need it
        // afterwards.
        try (Reader data = Files.newBufferedReader(Path.of(args[0]))) {
            context = new Context(Database.load(data), args[1]);
        }
        IXDispatchProposal proposal = XChangeGovernanceFactory.createDispatchProposalFactory().buildDispatchProposalChangeGovernance(context, args[2]);
        // valueOf throws IllegalArgumentException for any name that is not exactly a constant of
        // XDispatchMethodKind.
        proposal.setDispatchMethod(XDispatchMethodKind.valueOf(args[3]));
        // subList(4, length) is empty when no ids follow the method, and then nothing extra is
        // added.
        for (String id : Arrays.asList(args).subList(4, args.length)) {
            proposal.addBusinessObject(context, id);
        }

        proposal.performDispatchVisualization(context);
        for (Map.Entry<String, List<IXDispatchContainer>> entry : proposal.getDispatchEntrySet()) {
            System.out.println("key " + entry.getKey());
            for (IXDispatchContainer container : entry.getValue()) {
                // A virtual container has no name yet, so it is printed as a new container.
                System.out.println("  " + (container.isVirtual() ? "new container" : container.getName() + " (" + container.getTitle() + ")")
                        + ": to dispatch " + container.getResourceToDispatch() + ", already dispatched " + container.getResourceAlreadyDispatched());
            }
        }

        // flushErrors is called before the mapping is printed.
        proposal.orchestrateDispatch(context).flushErrors();
        System.out.println("orchestrated:");
        for (Map.Entry<String, String> entry : proposal.getResourceURIMappedToContainer().entrySet()) {
            // Mapping values are physical ids, so each container's name is read back from the
            // database for printing.
            System.out.println("  " + entry.getKey() + " -> " + new BusinessObject(entry.getValue()).select(context, "name"));
        }
    }
}
