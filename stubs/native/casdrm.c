/* Stand-in for the DRM library that CasIdProvider.getDRMLibrarySOName() names: an empty shared library. */
