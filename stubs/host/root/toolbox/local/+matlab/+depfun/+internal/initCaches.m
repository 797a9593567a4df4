function initCaches()
% Stand-in for the host's function matlab.depfun.internal.initCaches: prepares the dependency
% analysis. The stand-in analysis (appcreate.internal.appbuilder.getDependencyList) keeps no
% caches, so there is nothing to prepare.
end
