/*
 * Folds product connection, the home-location-set flag and the flying flag into one
 * HomeLocationState stream for a widget. inSetup binds two flight controller keys to boolean
 * processors and registers an RTK network callback, which inCleanup removes. When the base model
 * calls updateStates, the current values become a new state on homeLocationStateProcessor, exposed
 * by getHomeLocationStateFlowable.
 */
package com.lordera.ui.widget.homelocation

import dji.common.flightcontroller.rtk.NetworkServiceState
import dji.keysdk.FlightControllerKey
import dji.sdk.sdkmanager.DJISDKManager
import dji.ux.beta.core.base.DJISDKModel
import dji.ux.beta.core.base.SchedulerProvider
import dji.ux.beta.core.base.WidgetModel
import dji.ux.beta.core.communication.ObservableInMemoryKeyedStore
import dji.ux.beta.core.util.DataProcessor

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable

class HomeLocationModel(djiSdkModel: DJISDKModel, keyedStore: ObservableInMemoryKeyedStore) :
    WidgetModel(djiSdkModel, keyedStore) {

    /**
     * The cast widens the processor's type to the sealed base so it can later take
     * ProductConnectedState values; it starts as disconnected.
     */
    private val homeLocationStateProcessor =
        DataProcessor.create(HomeLocationState.ProductDisconnectedState as HomeLocationState)

    /**
     * Seeded with false so the !! reads in updateStates never find null before the first key value
     * arrives.
     */
    private val isHomeLocationSetProcessor = DataProcessor.create(false);
    private val isFlyingProcessor = DataProcessor.create(false);

    /**
     * Kept in a field so inCleanup removes the very instance that inSetup registered; the callback
     * stores each update in networkServiceState.
     */
    private val networkServiceStateCallback = NetworkServiceState.Callback { updateNetworkState(this, it) };

    private val homeLocationStateFlowable: Flowable<HomeLocationState> = homeLocationStateProcessor.toFlowable()

    var networkServiceState: NetworkServiceState? = null;

    private companion object {
        fun updateNetworkState(model: HomeLocationModel, networkServiceState: NetworkServiceState): Unit {
            model.networkServiceState = networkServiceState;
        }
    }


    override fun inCleanup() {
        DJISDKManager.getInstance()?.rtkNetworkServiceProvider?.removeNetworkServiceStateCallback(networkServiceStateCallback);
    }

    override fun inSetup() {
        bindDataProcessor(FlightControllerKey.create(FlightControllerKey.IS_HOME_LOCATION_SET), isHomeLocationSetProcessor);
        bindDataProcessor(FlightControllerKey.create(FlightControllerKey.IS_FLYING), isFlyingProcessor);
        DJISDKManager.getInstance()?.rtkNetworkServiceProvider?.addNetworkServiceStateCallback(networkServiceStateCallback);
    }

    fun setHomeLocationUsingAircraft(): Completable {
        // Nothing is sent until the returned Completable is subscribed; the action then runs on
        // the io scheduler.
        return djiSdkModel.performAction(FlightControllerKey.create(FlightControllerKey.HOME_LOCATION_USING_CURRENT_AIRCRAFT_LOCATION))
            .subscribeOn(SchedulerProvider.io())
    }

    fun getHomeLocationStateFlowable(): Flowable<HomeLocationState> {
        return homeLocationStateFlowable
    }

    override fun updateStates() {
        // Example: connected, home set and not flying gives ProductConnectedState(true, false);
        // when disconnected the other two flags are ignored.
        val newState = if (productConnectionProcessor.value!!) {
            HomeLocationState.ProductConnectedState(isHomeLocationSetProcessor.value!!, isFlyingProcessor.value!!)
        } else HomeLocationState.ProductDisconnectedState
        homeLocationStateProcessor.onNext(newState)
    }

    sealed class HomeLocationState {
        object ProductDisconnectedState : HomeLocationState()

        data class ProductConnectedState(
            val isHomeLocationSet: Boolean,
            val isFlying: Boolean
        ) : HomeLocationState() {
            override fun toString(): String {
                return "State(isHomeLocationSet=$isHomeLocationSet, isFlying=$isFlying)"
            }
        }

    }
}
