package tv.zalvilio.flutter;

import androidx.databinding.DataBinderMapper;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    static {
        final SparseIntArray sparseIntArray = new SparseIntArray(0);
    }

    /**
     * Returns one dependency, the base adapters mapper; capacity 1 matches the single entry added
     * below.
     */
    @Override
    public final List<DataBinderMapper> collectDependencies() {
        final ArrayList<DataBinderMapper> dataBinders = new ArrayList<DataBinderMapper>(1);
        dataBinders.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dataBinders;
    }
}
