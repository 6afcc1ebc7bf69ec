/*
 * Widget model that turns the flight controller's compass error key and the product connection
 * into one CalibrationState stream. inSetup binds COMPASS_HAS_ERROR into
 * isCalibrationNeededProcessor. Each updateStates run reads both current values and pushes the
 * combined state to calibrationStateProcessor, which calibrationState exposes as a Flowable.
 */
package com.lordera.ui.widget.calibratecompass

import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor
import io.reactivex.rxjava3.core.Flowable

class CalibrateCompassModel(
        djiSdkModel: DJISDKModel,
        keyedStore: ObservableInMemoryKeyedStore):WidgetModel(djiSdkModel, keyedStore) {
        /**
         * Starts disconnected, so subscribers get a defined state before any key value arrives.
         */
        private val calibrationStateProcessor = DataProcessor.create<CalibrationState>(CalibrationState.ProductDisconnectedState)
        private val isCalibrationNeededProcessor = DataProcessor.create(false)

        val calibrationState:Flowable<CalibrationState> = calibrationStateProcessor.toFlowable()

        override fun inCleanup() {
                //no-op
        }

        override fun inSetup() {
                bindDataProcessor(dji.keysdk.FlightControllerKey.create(dji.keysdk.FlightControllerKey.COMPASS_HAS_ERROR), isCalibrationNeededProcessor)
        }

        override fun updateStates() {
                val productConnected = productConnectionProcessor.value
                // Example: connected with the error key true emits State(true); disconnected emits
                // ProductDisconnectedState whatever the error flag holds.
                if(productConnected)
                        calibrationStateProcessor.onNext(CalibrationState.State(isCalibrationNeededProcessor.value))
                else
                        calibrationStateProcessor.onNext(CalibrationState.ProductDisconnectedState)


        }

        sealed class CalibrationState {
                object ProductDisconnectedState : CalibrationState()
                data class State(val isCalibrationNeeded: Boolean) : CalibrationState()
        }

}
