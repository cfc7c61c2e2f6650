/*
 * Declares a data-binding mapper that binds no layouts of its own and lists the base adapters
 * mapper as its only dependency.
 */
package tv.zalvilio.flutter;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    static {
        final SparseIntArray sparseIntArray = new SparseIntArray(0);
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency added below.
        final ArrayList<DataBinderMapper> dataBinders = new ArrayList<DataBinderMapper>(1);
        dataBinders.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dataBinders;
    }

    // The layout lookup above is empty: this module binds no layouts of its own.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-view roots get the same null result as single views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag maps to 0, so no tag resolves to a layout here.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No binding ids are known here, so every id converts to null.
        return null;
    }
}
