/* Stand-in for the host's change report: collects errors, merges reports, throws them on flush. */
package com.lanvebex.enovia.unifiedchange.ecmreport;

import com.lanvebex.enovia.changecommon.interfaces.IECMReport;

import java.util.ArrayList;
import java.util.List;

public class ECMReport implements IECMReport {

    private final List<String> _errors = new ArrayList<>();

    @Override
    public void addError(String error) {
        _errors.add(error);
    }

    public void addReport(ECMReport report) {
        _errors.addAll(report._errors);
    }

    @Override
    public void flushErrors() throws Exception {
        if (!_errors.isEmpty()) {
            Exception errors = new Exception(String.join("\n", _errors));
            _errors.clear();
            throw errors;
        }
    }
}
