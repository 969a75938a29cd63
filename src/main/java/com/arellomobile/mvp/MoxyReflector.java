/*
 * Looks up, by reflection, a companion class named after a presenter or view class plus a fixed
 * suffix, creates an instance of it and hands out its view state or binder, and it serves one
 * shared instance for each of the five known strategy classes. A missing companion class yields
 * null rather than an error, so callers must handle null; a class that exists but cannot be
 * instantiated raises IllegalStateException.
 */
package com.arellomobile.mvp;

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SingleStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What moxy-compiler would have generated, written by hand since no annotation processor runs: the
 * view state of a presenter is its "X$$ViewStateProvider", the binder of a view "X$$PresentersBinder"
 * (the checked-in classes), found by those names.
 */
public final class MoxyReflector {
    /**
     * Filled once in the static initializer and only read afterwards; getStrategy returns the same
     * object on every call for a class, and null for any class not put here.
     */
    private static final Map<Class<?>, Object> strategies = new HashMap<>();

    static {
        strategies.put(AddToEndSingleStrategy.class, new AddToEndSingleStrategy());
        strategies.put(AddToEndStrategy.class, new AddToEndStrategy());
        strategies.put(OneExecutionStateStrategy.class, new OneExecutionStateStrategy());
        strategies.put(SingleStateStrategy.class, new SingleStateStrategy());
        strategies.put(SkipStrategy.class, new SkipStrategy());
    }

    private static Object newCompanion(Class<?> target, String suffix) {
        try {
            // Loads through the target's own class loader and runs static initialisation (the true
            // flag); newInstance needs an accessible no-argument constructor.
            return Class.forName(target.getName() + suffix, true, target.getClassLoader()).newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getViewState(Class<?> presenterClass) {
        ViewStateProvider provider = (ViewStateProvider) newCompanion(presenterClass, "$$ViewStateProvider");
        return provider == null ? null : provider.getViewState();
    }

    public static List<Object> getPresenterBinders(Class<?> delegated) {
        Object binder = newCompanion(delegated, "$$PresentersBinder");
        // One binder per class, wrapped in an immutable single-element list; with no binder class
        // the result is null, not an empty list.
        return binder == null ? null : Collections.singletonList(binder);
    }

    public static Object getStrategy(Class<?> strategyClass) {
        return strategies.get(strategyClass);
    }
}
