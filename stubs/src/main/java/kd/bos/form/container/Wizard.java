/*
 * Stand-in for the host platform: a steps bar. Its steps are the titles the form's metadata gives
 * under "steps" for its key; it keeps the step statuses and the current step the plug-ins set.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.StepsOption;
import standin.FormView;

public class Wizard extends Container {

    private List<StepsOption> stepsOptions;
    private Map<String, Object> currentStep;

    public List<StepsOption> getStepsOptions() {
        if (stepsOptions == null) {
            stepsOptions = new ArrayList<>();
            JSONObject steps = ((FormView) getView()).getMeta().json().getJSONObject("steps");
            if (steps != null && steps.getJSONArray(getKey()) != null) {
                for (Object title : steps.getJSONArray(getKey())) {
                    stepsOptions.add(new StepsOption(title.toString()));
                }
            }
        }
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }

    /** Stand-in: the current step and its status, as last set. */
    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
